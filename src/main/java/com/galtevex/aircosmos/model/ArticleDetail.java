/*
 * Holds one article's rendered content for display: the article and comment bodies as HTML, a
 * share address, a comment count and a name. Each field starts null and changes only through its
 * setter.
 */
package com.galtevex.aircosmos.model;

public class ArticleDetail {
	private String article_html;

	private String comments_html;

	private String share_url;

	/**
	 * Kept as text, so a caller that needs a number must parse it and handle null or non-numeric
	 * values.
	 */
	private String nb_comments;

	private String name;

	public String getNbComments() {
		return nb_comments;
	}

	public void setNbComments(String nb_comments) {
		this.nb_comments = nb_comments;
	}
	public String getCommentsHtml() {
		return comments_html;
	}

	public void setCommentsHtml(String comments_html) {
		this.comments_html = comments_html;
	}

	public String getArticleHtml() {
		return article_html;
	}

	public void setArticleHtml(String article_html) {
		this.article_html = article_html;
	}

	public String getShareUrl() {
		return share_url;
	}

	public void setShareUrl(String share_url) {
		this.share_url = share_url;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
