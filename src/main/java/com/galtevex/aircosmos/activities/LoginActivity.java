package com.galtevex.aircosmos.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.controllers.LoginController;

public class LoginActivity extends FragmentActivity
{

	/**
	 * When false, onResume skips the entry slide once and sets the flag back to true.
	 */
	public static boolean ENTERING;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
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
	public void finish()
	{
		// Opened from WidgetActivity, which then skips its entry slide on its next resume. The
		// other screens that open it clear their own flag before doing so.
		WidgetActivity.ENTERING = false;
		super.finish();
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}


	/**
	 * A placeholder fragment containing a simple view. The Facebook session follows this
	 * fragment's life cycle through the controller's UiLifecycleHelper.
	 */
	public static class PlaceholderFragment extends Fragment
	{

		private LoginController _controller;

		public PlaceholderFragment()
		{}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View rootView = inflater.inflate(R.layout.fragment_login, container, false);
			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);
			_controller = new LoginController(getActivity());
			// The Facebook button starts its login through this fragment, so the result comes
			// back to onActivityResult below.
			_controller.setFragment(this);
			_controller.setFbConfig(savedInstanceState);
		}

		@Override
		public void onResume()
		{
			super.onResume();
			_controller.getUiHelper().onResume();
		}

		@Override
		public void onPause()
		{
			super.onPause();
			_controller.getUiHelper().onPause();
		}

		@Override
		public void onStop()
		{
			super.onStop();
			_controller.getUiHelper().onStop();
		}

		@Override
		public void onDestroy()
		{
			super.onDestroy();
			_controller.getUiHelper().onDestroy();
		}

		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			super.onSaveInstanceState(outState);
			_controller.getUiHelper().onSaveInstanceState(outState);
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data)
		{
			super.onActivityResult(requestCode, resultCode, data);
			_controller.getUiHelper().onActivityResult(requestCode, resultCode, data);
		}

	}

}
