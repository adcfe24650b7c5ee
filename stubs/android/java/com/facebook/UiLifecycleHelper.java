// Stand-in for the Facebook Android SDK 3.x UiLifecycleHelper: keeps an active Session for the
// screen and hands the session's state changes to the screen's StatusCallback while it is resumed.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper
{
	private final Session.StatusCallback _callback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback)
	{
		_callback = callback;
	}

	/**
	 * Makes a new session the active one when there is none or the last one was closed.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		Session session = Session.getActiveSession();
		if (session == null || session.isClosed())
			Session.setActiveSession(new Session());
	}

	public void onResume()
	{
		Session session = Session.getActiveSession();
		if (session != null)
			session.addCallback(_callback);
	}

	/**
	 * The stand-in's login never leaves the screen, so no result comes back here to be forwarded.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	public void onPause()
	{
		Session session = Session.getActiveSession();
		if (session != null)
			session.removeCallback(_callback);
	}

	public void onStop()
	{
		onPause();
	}

	public void onDestroy()
	{
		onPause();
	}

	/**
	 * The active session stays in memory while the screen is re-created, so nothing is saved.
	 */
	public void onSaveInstanceState(Bundle outState)
	{
	}
}
