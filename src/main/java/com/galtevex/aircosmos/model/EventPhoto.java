/*
 * Photo entry with full-size and thumbnail addresses, decoded by Gson in Event.
 */
package com.galtevex.aircosmos.model;

public class EventPhoto {
	
	private String url;
	private String thumb;

	public EventPhoto() {
		super();
	}

	public String getThumb() {
		return thumb;
	}

	public String getUrl() {
		return url;
	}
}
