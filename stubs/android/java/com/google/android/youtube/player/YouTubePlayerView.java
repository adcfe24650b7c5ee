// Stand-in for the YouTube Android Player API YouTubePlayerView: a FrameLayout (it must sit in a
// YouTubeBaseActivity) whose initialize hands a CueingYouTubePlayer to the listener, posted on
// the main looper; the same player is handed out again on later calls.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider
{
	private CueingYouTubePlayer _player;

	public YouTubePlayerView(Context context)
	{
		this(context, null);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		if (!(context instanceof YouTubeBaseActivity))
			throw new IllegalStateException("A YouTubePlayerView can only be created with a YouTubeBaseActivity as its context");
	}

	@Override
	public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener)
	{
		final boolean keyValid = developerKey != null && !developerKey.isEmpty();
		if (keyValid && _player == null)
			_player = new CueingYouTubePlayer();
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (keyValid)
					listener.onInitializationSuccess(YouTubePlayerView.this, _player, false);
				else
					listener.onInitializationFailure(YouTubePlayerView.this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
			}
		});
	}

	/**
	 * The player handed out by initialize, or null before the first successful one.
	 */
	public CueingYouTubePlayer getPlayer()
	{
		return _player;
	}
}
