// Stand-in for the YouTube Android Player API YouTubeInitializationResult: why a player could not
// be initialized.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult
{
	SUCCESS(false), SERVICE_MISSING(true), DEVELOPER_KEY_INVALID(false), INTERNAL_ERROR(false);

	private final boolean _userRecoverable;

	YouTubeInitializationResult(boolean userRecoverable)
	{
		_userRecoverable = userRecoverable;
	}

	public boolean isUserRecoverableError()
	{
		return _userRecoverable;
	}

	/**
	 * A dialog naming the error; the stand-in has no service to install, so it only closes.
	 */
	public Dialog getErrorDialog(Activity activity, int requestCode)
	{
		return new AlertDialog.Builder(activity)
				.setMessage("YouTube player unavailable: " + name())
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
