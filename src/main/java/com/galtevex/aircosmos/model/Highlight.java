package com.galtevex.aircosmos.model;

/**
 * One image of the home highlight block.
 */
public class Highlight {

	private String img_url;

	public String getImgUrl() {
		return img_url;
	}
}
