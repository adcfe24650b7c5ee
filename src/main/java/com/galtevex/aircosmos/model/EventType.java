/*
 * Holds a type id and label; only a no-argument constructor is exposed.
 */
package com.galtevex.aircosmos.model;

public class EventType {
	
	private String type_id;
	private String type_libelle;
	
	public EventType(){
		super();
	}
}
