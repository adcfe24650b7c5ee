/*
 * Fixed set of modules, each mapped to a lowercase key that toString returns, so WEATHER prints
 * meteo.
 */
package com.galtevex.aircosmos.model;

public enum Modules {
	WEATHER("meteo"),
	AGENDA("agenda"),
	ANNOUNCES("announces"),
	IMAGES("images"),
	VIDEOS("videos");
	
	private final String _mod;   

	private Modules(String mod) {
		this._mod = mod;
	}

	@Override
	public String toString() {
		return this._mod;
	}
}
