// Stand-in for Google Play services' gcm.GoogleCloudMessaging: registration hands back an id made
// of the sender id and a random part drawn once per instance (getInstance keeps one instance).
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
	private static GoogleCloudMessaging _instance;

	private final String _installationId = UUID.randomUUID().toString();

	public static synchronized GoogleCloudMessaging getInstance(Context context)
	{
		if (_instance == null)
			_instance = new GoogleCloudMessaging();
		return _instance;
	}

	/**
	 * @return "senderIds joined by ','" + ":" + this instance's random id
	 * @throws IOException INVALID_SENDER when no sender id is given
	 */
	public String register(String... senderIds) throws IOException
	{
		if (senderIds.length == 0 || senderIds[0].isEmpty())
			throw new IOException("INVALID_SENDER");
		return String.join(",", senderIds) + ":" + _installationId;
	}
}
