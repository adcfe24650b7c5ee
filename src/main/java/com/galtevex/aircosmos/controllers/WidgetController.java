/*
 * Wires the buttons of a menu screen to the app's activities. Module buttons are set visible only
 * when ModuleManager reports their module active. Account, create-event and create-article check
 * login at click time. When the user is not logged in they open LoginActivity, with an extra flag
 * that names what was asked for.
 */
package com.galtevex.aircosmos.controllers;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.activities.AccountActivity;
import com.galtevex.aircosmos.activities.AdvertismentActivity;
import com.galtevex.aircosmos.activities.AgendaActivity;
import com.galtevex.aircosmos.activities.CreateArticleActivity;
import com.galtevex.aircosmos.activities.CreateEventActivity;
import com.galtevex.aircosmos.activities.GalleryActivity;
import com.galtevex.aircosmos.activities.LoginActivity;
import com.galtevex.aircosmos.activities.SettingsActivity;
import com.galtevex.aircosmos.activities.VideoActivity;
import com.galtevex.aircosmos.activities.WeatherActivity;
import com.galtevex.aircosmos.managers.LoginManager;
import com.galtevex.aircosmos.managers.ModuleManager;
import com.galtevex.aircosmos.model.Modules;
import com.galtevex.aircosmos.utils.Logger;

public class WidgetController extends BaseController implements View.OnClickListener {
	
	public WidgetController(Activity activity) {
		super(activity);				
	}

	@Override
	protected void init() {
		findViewById(R.id.btn_back).setOnClickListener(this);		
		findViewById(R.id.btn_settings).setOnClickListener(this);
		findViewById(R.id.btn_weather).setOnClickListener(this);
		findViewById(R.id.btn_gallery).setOnClickListener(this);
		findViewById(R.id.btn_video).setOnClickListener(this);
		findViewById(R.id.btn_agenda).setOnClickListener(this);
		findViewById(R.id.btn_advertisment).setOnClickListener(this);		
		findViewById(R.id.btn_create_event).setOnClickListener(this);
		findViewById(R.id.btn_create_article).setOnClickListener(this);
		
		activateModules();
	}

	/**
	 * Also attaches the account listener. If any step throws, the rest are skipped and only a log
	 * line remains, so later modules stay as the layout left them. The agenda module reveals both
	 * the agenda and the create-event buttons.
	 */
	private void activateModules() {
		try {	
			findViewById(R.id.btn_account).setOnClickListener(this);
			if(ModuleManager.getInstance().isModuleActive(Modules.WEATHER)) {
				showModule(R.id.btn_weather);
			}
			if(ModuleManager.getInstance().isModuleActive(Modules.AGENDA)) {
				showModule(R.id.btn_agenda);
				showModule(R.id.btn_create_event);
			}
			if(ModuleManager.getInstance().isModuleActive(Modules.ANNOUNCES)) {
				showModule(R.id.btn_advertisment);
			}
			if(ModuleManager.getInstance().isModuleActive(Modules.IMAGES)) {
				showModule(R.id.btn_gallery);
			}
			if(ModuleManager.getInstance().isModuleActive(Modules.VIDEOS)) {
				showModule(R.id.btn_video);
			}
		} catch(Exception e) {
			Logger.l("Error activating modules");
		}
		
	}

	/**
	 * Only sets VISIBLE; a missing view is ignored, and nothing here ever hides a button.
	 */
	private void showModule(int resId) {
		View v = findViewById(resId);
		if(v != null) {
			v.setVisibility(View.VISIBLE);		
		}
	}
	
	@Override
	public void onClick(View view) {
		if(view.getId() == R.id.btn_account) {
			// A new LoginManager per click, so login state is read at click time rather than
			// cached.
			LoginManager manager = new LoginManager(getActivity());
			if(manager.isLogged()) {
				Intent i = new Intent(getActivity(), AccountActivity.class);
				// Logged-in users open the account screen with EXTRA_ACCOUNT_MODE set to false.
				i.putExtra("EXTRA_ACCOUNT_MODE", false);			
				getActivity().startActivity(i);
			} else {
				Intent i = new Intent(getActivity(), LoginActivity.class);
				// Otherwise login opens with EXTRA_ACCOUNT set, as the event and article branches
				// do with their own extras.
				i.putExtra("EXTRA_ACCOUNT", true);			
				getActivity().startActivity(i);
			}
		} else if (view.getId() == R.id.btn_back) {
			// Back closes the hosting activity instead of starting a new one.
			getActivity().finish();
		} else if (view.getId() == R.id.btn_settings) {
			getActivity().startActivity(new Intent(getActivity(), SettingsActivity.class));			
		} else if (view.getId() == R.id.btn_weather) {
			getActivity().startActivity(new Intent(getActivity(), WeatherActivity.class));	
		} else if (view.getId() == R.id.btn_gallery) {
			getActivity().startActivity(new Intent(getActivity(), GalleryActivity.class));
		} else if (view.getId() == R.id.btn_video) {
			getActivity().startActivity(new Intent(getActivity(), VideoActivity.class));
		} else if (view.getId() == R.id.btn_agenda) {
			getActivity().startActivity(new Intent(getActivity(), AgendaActivity.class));
		} else if (view.getId() == R.id.btn_advertisment) {
			getActivity().startActivity(new Intent(getActivity(), AdvertismentActivity.class));
		} else if (view.getId() == R.id.btn_create_event) {
			// Creating an event requires login; without it the user goes to LoginActivity with
			// EXTRA_EVENT set.
			LoginManager manager = new LoginManager(getActivity());
			if(manager.isLogged()) {
				getActivity().startActivity(new Intent(getActivity(), CreateEventActivity.class));
			} else {
				Intent i = new Intent(getActivity(), LoginActivity.class);
				i.putExtra("EXTRA_EVENT", true);			
				getActivity().startActivity(i);
			} 
		} else if (view.getId() == R.id.btn_create_article) {
			// Same login gate as events, using EXTRA_ARTICLE. This button is always wired and no
			// module check reveals it.
			LoginManager manager = new LoginManager(getActivity());
			if(manager.isLogged()) {
				getActivity().startActivity(new Intent(getActivity(), CreateArticleActivity.class));
			} else {
				Intent i = new Intent(getActivity(), LoginActivity.class);
				i.putExtra("EXTRA_ARTICLE", true);			
				getActivity().startActivity(i);
			} 
		}
	}
}
