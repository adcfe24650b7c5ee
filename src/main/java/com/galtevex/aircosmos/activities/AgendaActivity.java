package com.galtevex.aircosmos.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.controllers.AgendaController;

public class AgendaActivity extends FragmentActivity
{

	/**
	 * When false, onResume skips the entry slide once and sets the flag back to true.
	 */
	public static boolean ENTERING;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agenda);
		ENTERING = true;
		// The fragment is added only on first creation; on recreation the fragment manager
		// restores it.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment()).commit();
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
	public void onBackPressed()
	{
		// While results are shown, back brings the search form back instead of closing.
		PlaceholderFragment fragment = (PlaceholderFragment) getSupportFragmentManager()
				.findFragmentById(R.id.container);
		if (!fragment._controller.onBackPressed())
			super.onBackPressed();
	}

	@Override
	public void finish()
	{
		// Opened from WidgetActivity, or from HomeActivity for today's agenda. Both flags are
		// cleared: the one of the screen not returned to is set again by its onCreate or cleared
		// anyway by the screen above it.
		WidgetActivity.ENTERING = false;
		HomeActivity.ENTERING = false;
		super.finish();
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}


	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment
	{

		private AgendaController _controller;

		public PlaceholderFragment()
		{}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View rootView = inflater.inflate(R.layout.fragment_agenda, container, false);
			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);
			// The controller is built once the activity exists; AgendaActivity reads it on back.
			_controller = new AgendaController(getActivity());
		}

	}

}
