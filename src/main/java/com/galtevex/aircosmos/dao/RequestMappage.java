package com.galtevex.aircosmos.dao;

import java.util.HashMap;
import java.util.Map;

/**
 * This class allows to know if RequestApi has been initialized with the current webservice URL.
 * Also, print log command is guarded by a Boolean :: debug
 */
public final class RequestMappage {

	/** To know if the request connection is active (if not, don't send any request to webservice) */
	public static final Boolean ActiveConnection = true;
	/** To know if debug messages are allowed */
	public static final Boolean debug = false;
	/** The webservice URL */
	private static String webserviceUrl;

	/**
	 * To initialize the webservice URL
	 * @param sURLServeur : The valid webservice URL
	 */
	public static void init(String sURLServeur) {
		// Stored as given, without checking; an empty string leaves isInitialized false.
		webserviceUrl = sURLServeur;
	}

	/**
	 * Get if a web service url is set
	 */
	public static boolean isInitialized(){
		return (webserviceUrl != null && !webserviceUrl.isEmpty());
	}
	
	/**
	 * Get the web service url
	 */
	public static String getWebserviceUrl(){
		// Throws NullPointerException if init has not set a URL yet.
		return new String(webserviceUrl);
	}
	
	/**
	 * Get a new empty parameters map
	 */
	public static Map<Object, Object> getInitializedMap() {
		// A new map on every call, so parameters never carry over between requests.
		return new HashMap<Object, Object>();
	}
}
