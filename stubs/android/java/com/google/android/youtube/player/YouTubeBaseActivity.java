// Stand-in for the YouTube Android Player API YouTubeBaseActivity: the activity a YouTubePlayerView
// must be created in (the view checks its context is one).
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity
{
}
