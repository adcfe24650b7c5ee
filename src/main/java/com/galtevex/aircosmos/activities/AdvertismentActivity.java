/*
 * Hosts a single fragment whose AdvertismentController is built once the host activity exists and
 * which receives activity results. A static ENTERING flag decides in onResume whether to play the
 * forward slide: onCreate sets it, and a false value skips the slide once and resets it to true.
 * finish() clears WidgetActivity's flag and plays the reverse slide.
 */
package com.galtevex.aircosmos.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.controllers.AdvertismentController;
import com.galtevex.aircosmos.utils.Logger;

public class AdvertismentActivity extends FragmentActivity 
{

	public static boolean ENTERING;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advertisment);
		ENTERING = true;
		// Added only on first creation; after recreation the FragmentManager restores the saved
		// fragment, so adding again would give a second one.
		if (savedInstanceState == null) 
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// The super call lets FragmentActivity route results of requests started by the fragment
		// to the fragment's own onActivityResult.
		super.onActivityResult(requestCode, resultCode, data);
		Logger.l("OnResult Activity");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		if (ENTERING)
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
		else
			ENTERING = true;
	}

	@Override 
	public void finish () 
	{ 
		WidgetActivity.ENTERING = false;
		super.finish();
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment 
	{

		private AdvertismentController _controller;
		
		public PlaceholderFragment() 
		{}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View rootView = inflater.inflate(R.layout.fragment_advertisment, container, false);
			return rootView;
		}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState) 
		{
			super.onActivityCreated(savedInstanceState);
			// Built here because the host activity is available by now; setFragment also gives the
			// controller this fragment.
			_controller = new AdvertismentController(getActivity());
			_controller.setFragment(this);
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			Logger.l("OnResult fragment");
			_controller.onResult(requestCode, resultCode, data);
		}
		
	}

}
