package com.galtevex.aircosmos.model;

/**
 * One entry of an article list. Gson fills it; every field holds text, the publish date as
 * "yyyy-MM-dd HH:mm:ss".
 */
public class Article {

	private String id;
	private String origin_id;
	private String title;
	private String cat_title;
	private String cat_color;
	private String publish_date;
	private String nb_comments;
	private String thumb;

	public String getId() {
		return id;
	}

	public String getOriginId() {
		return origin_id;
	}

	public String getTitle() {
		return title;
	}

	public String getCatTitle() {
		return cat_title;
	}

	public String getCatColor() {
		return cat_color;
	}

	public String getPublishDate() {
		return publish_date;
	}

	public String getNbComments() {
		return nb_comments;
	}

	public String getThumb() {
		return thumb;
	}
}
