// Stand-in implementation of the YouTube Android Player API YouTubePlayer: plays nothing, keeps
// the cued video id and the fullscreen settings for reading back.
package com.google.android.youtube.player;

public class CueingYouTubePlayer implements YouTubePlayer
{
	private String _cuedVideoId;
	private boolean _fullscreen;
	private boolean _showFullscreenButton = true;

	@Override
	public void cueVideo(String videoId)
	{
		_cuedVideoId = videoId;
	}

	@Override
	public void setFullscreen(boolean fullscreen)
	{
		_fullscreen = fullscreen;
	}

	@Override
	public void setShowFullscreenButton(boolean show)
	{
		_showFullscreenButton = show;
	}

	public String getCuedVideoId()
	{
		return _cuedVideoId;
	}

	public boolean isFullscreen()
	{
		return _fullscreen;
	}

	public boolean isShowingFullscreenButton()
	{
		return _showFullscreenButton;
	}
}
