package com.galtevex.aircosmos.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands a share, call, mail, route or link over to the apps of the device.
 */
public class IntentHelper {

	public static void share(Activity activity, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(intent, "Partager avec:"));
	}

	/**
	 * Opens the dialer on the number; the app holds no permission to place the call itself.
	 */
	public static void call(Activity activity, String number) {
		activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)));
	}

	public static void writeMail(Activity activity, String address) {
		activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
	}

	/**
	 * Opens a maps app on the place, marked with a pin.
	 */
	public static void itinerary(Activity activity, String latitude, String longitude) {
		String position = latitude + "," + longitude;
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + position + "?q=" + position)));
	}

	public static void openLink(Activity activity, String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
