/*
 * Mutable holder for one article category: its id, its display title and a color string, each read
 * and written through a getter and setter pair.
 */
package com.galtevex.aircosmos.model;

// {"cat_title":"Champagne","cat_id":"614","color":"#d7ce10"}

public class ArticleCategory {
	private String cat_id;
	private String cat_title;
	private String color;

	public ArticleCategory() {
	}

	public String getCatId() {
		return cat_id;
	}

	public void setCatId(String cat_id) {
		this.cat_id = cat_id;
	}
	public String getCatTitle() {
		return cat_title;
	}

	public void setCatTitle(String cat_title) {
		this.cat_title = cat_title;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}
}
