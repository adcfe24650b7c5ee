package com.galtevex.aircosmos.model;

/**
 * An album of the gallery, or one photo of an album: thumb is the small image, url the full-size
 * one.
 */
public class GalleryItem {

	private String id;
	private String name;
	private String thumb;
	private String url;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getThumb() {
		return thumb;
	}

	public String getUrl() {
		return url;
	}
}
