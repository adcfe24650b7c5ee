/*
 * One date range, with begin and end text and a nested list of hour slots of the same type.
 * getDate joins begin and end, and prints null for a missing side.
 */
package com.galtevex.aircosmos.model;

import java.util.List;

public class EventDate {

	private String end;
	private String begin;
	private List<EventDate> hours;

	public EventDate() {
		super();
	}



	public String getEnd() {
		return end;
	}

	public String getBegin() {
		return begin;
	}

	public List<EventDate> getHours() {
		return hours;
	}

	public String getDate() {
		return begin + " - " + end;
	}
}
