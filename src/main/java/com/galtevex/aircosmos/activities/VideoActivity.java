package com.galtevex.aircosmos.activities;

import android.content.res.Configuration;
import android.os.Bundle;

import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.controllers.VideoController;
import com.google.android.youtube.player.YouTubeBaseActivity;

/**
 * Hosts the YouTube players of VideoPagerAdapter, which need a YouTubeBaseActivity; the
 * controller is therefore built here rather than in a support fragment.
 */
public class VideoActivity extends YouTubeBaseActivity
{

	/**
	 * When false, onResume skips the entry slide once and sets the flag back to true.
	 */
	public static boolean ENTERING;

	private VideoController _controller;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video);
		ENTERING = true;
		_controller = new VideoController(this);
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
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The manifest keeps this screen alive on rotation; the controller switches the player
		// to fullscreen in landscape.
		_controller.onConfigurationChanged(newConfig);
	}

	@Override
	public void finish()
	{
		// Opened from WidgetActivity, which then skips its entry slide on its next resume.
		WidgetActivity.ENTERING = false;
		super.finish();
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}

}
