// Stand-in for Google Play services' analytics.Tracker: instead of sending hits to the analytics
// service it records the screen name of every screen view hit in SENT_SCREENS.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker
{
	/**
	 * Screen names of the screen views sent by any tracker, oldest first.
	 */
	public static final List<String> SENT_SCREENS = Collections.synchronizedList(new ArrayList<String>());

	private final Map<String, String> _fields = new HashMap<String, String>();

	Tracker(String trackingId)
	{
		_fields.put("&tid", trackingId);
	}

	public void setScreenName(String screenName)
	{
		_fields.put("&cd", screenName);
	}

	/**
	 * Sends a hit built from the tracker's fields overridden by the given parameters.
	 */
	public void send(Map<String, String> params)
	{
		Map<String, String> hit = new HashMap<String, String>(_fields);
		hit.putAll(params);
		if ("screenview".equals(hit.get("&t")))
			SENT_SCREENS.add(hit.get("&cd"));
	}
}
