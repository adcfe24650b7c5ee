/*
 * Runs the widget screen, which many other screens return to: one fragment inflates its layout and
 * builds a WidgetController. The ENTERING flag picks the resume animation, and finish plays the
 * slide-out to the right.
 */
package com.galtevex.aircosmos.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.controllers.WidgetController;

public class WidgetActivity extends FragmentActivity
{

	public static boolean ENTERING;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_widget);
		ENTERING = true;
		// A fresh start adds the fragment; after re-creation the fragment manager has already
		// restored it.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The account, agenda, event, gallery, login, settings, video and weather screens clear
		// this flag when they finish, so returning from any of them skips the slide-in once.
		if (ENTERING)
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
		else
			ENTERING = true;
	}

	@Override
	public void finish()
	{
		// Opened from HomeActivity, which then skips its entry slide on its next resume.
		HomeActivity.ENTERING = false;
		super.finish();
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}


	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment
	{

		private WidgetController _controller;

		public PlaceholderFragment()
		{}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View rootView = inflater.inflate(R.layout.fragment_widget, container, false);
			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);
			_controller = new WidgetController(getActivity());
		}

	}

}
