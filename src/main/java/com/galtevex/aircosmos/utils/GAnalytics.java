package com.galtevex.aircosmos.utils;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Sends screen views to the analytics service; GAnalyticsViews holds the names used.
 */
public class GAnalytics {

	private static final String TRACKER_ID = "UA-00000000-1";

	/**
	 * Made on the first screen sent and kept for the app's life.
	 */
	private static Tracker _tracker;

	public static void sendScreen(Context context, String name) {
		if (_tracker == null) {
			_tracker = GoogleAnalytics.getInstance(context).newTracker(TRACKER_ID);
		}
		_tracker.setScreenName(name);
		_tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
