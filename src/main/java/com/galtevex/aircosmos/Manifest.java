/*
 * Holds the full name string of the app's custom MAPS_RECEIVE permission.
 */
package com.galtevex.aircosmos;

public final class Manifest 
{
	public static final class permission {
		public static final String MAPS_RECEIVE="com.galtevex.aircosmos.permission.MAPS_RECEIVE";
	}
}
