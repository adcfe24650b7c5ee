/*
 * Startup screen that prepares the image cache folder and the web-service base URL before creating
 * its controller, and sets HomeActivity's first-launch flag. It closes itself when resumed after
 * FIRST_LAUNCH has become false.
 */
package com.galtevex.aircosmos.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.controllers.SplashscreenController;
import com.galtevex.aircosmos.dao.RequestMappage;
import com.galtevex.aircosmos.utils.ImageCache;

public class Splashscreen extends FragmentActivity {

	private SplashscreenController _controller;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);
		
		ImageCache.init(this,R.string.cache_folder);
		// The base URL is the service URL followed by the service id, and it is set before the
		// controller can build any request.
		RequestMappage.init(getString(R.string.ws_url) + getString(R.string.id_webservice));
		
		_controller = new SplashscreenController(this);
		
		HomeActivity.FIRST_LAUNCH = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if(!HomeActivity.FIRST_LAUNCH){
			finish();
		}
	}

}
