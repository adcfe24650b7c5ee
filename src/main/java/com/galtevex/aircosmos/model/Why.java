/*
 * Mutable holder for one content item. It carries identifiers, title, headline, abstract, curation
 * text, type, signature, origin, color, comment count, format and a list of WhyCategory entries.
 * Accessors come in getter and setter pairs. The static fixJson rewrites raw text so an abstract
 * key lines up with the abstrac field, which means it has to run on the text before that text is
 * mapped onto this class.
 */
package com.galtevex.aircosmos.model;

import java.util.List;

public class Why
{
	private String id;
	private String title;
	private String head_line;
	private String abstrac;
	private String curation;
	private String cat_id;
	private String cat_title;
	private String type;
	private String signature_email;
	private String signature_name;
	private String origin_id;
	private String color;
	private String nb_comments;
	/**
	 * The list sits beside the single cat_id and cat_title pair, and nothing in this class keeps
	 * the two in step.
	 */
	private List<WhyCategory> categories;
	private String curation_content_id;
	private String format_id;

	public Why() {
	}

	public String getCurationContentId() {
		return curation_content_id;
	}

	public void setCurationContentId(String curation_content_id) {
		this.curation_content_id = curation_content_id;
	}

	public String getSignatureName() {
		return signature_name;
	}

	public void setSignatureName(String signature_name) {
		this.signature_name = signature_name;
	}

	public String getCatTitle() {
		return cat_title;
	}

	public void setCatTitle(String cat_title) {
		this.cat_title = cat_title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCatId() {
		return cat_id;
	}

	public void setCatId(String cat_id) {
		this.cat_id = cat_id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCuration() {
		return curation;
	}

	public void setCuration(String curation) {
		this.curation = curation;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSignatureEmail() {
		return signature_email;
	}

	public void setSignatureEmail(String signature_email) {
		this.signature_email = signature_email;
	}

	public String getOriginId() {
		return origin_id;
	}

	public void setOriginId(String origin_id) {
		this.origin_id = origin_id;
	}
	
	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getNbComments() {
		return nb_comments;
	}

	public void setNbComments(String nb_comments) {
		this.nb_comments = nb_comments;
	}

	public List<WhyCategory> getCategories() {
		return categories;
	}

	public void setCategories(List<WhyCategory> categories) {
		this.categories = categories;
	}

	public String getHeadLine() {
		return head_line;
	}

	public void setHeadLine(String head_line) {
		this.head_line = head_line;
	}

	public String getFormatId() {
		return format_id;
	}

	public void setFormatId(String format_id) {
		this.format_id = format_id;
	}

	// "abstract" is a Java keyword, so the JSON key (not the word in a text) is renamed to match the abstrac field
	public static String fixJson(String json){
		return json.replace("\"abstract\":","\"abstrac\":");
	}

}
