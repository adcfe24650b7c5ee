/*
 * Keeps one optional advert in a lazily created shared instance; setAd stores it, getAd returns
 * it, and adAvailable reports whether it is non-null.
 */
package com.galtevex.aircosmos.managers;

import com.galtevex.aircosmos.model.Advert;

public class AdManager {

	private static AdManager _instance;

	private Advert _ad = null;

	private AdManager() {
		super();
	}

	public static AdManager getInstance() {
		if (_instance == null) {
			_instance = new AdManager();
		}
		return _instance;
	}

	public void setAd(Advert ad) {
		_ad = ad;
	}

	public Advert getAd() {
		return _ad;
	}
	
	public boolean adAvailable() {
		return _ad !=null;
	}
}
