/*
 * Pages through a set of video results, one page per entry, each showing the title, description,
 * duration, view count and a YouTube player view. The constructor extracts each entry's video id
 * from its embed value once. instantiateItem stores each page's player view by position, and
 * displayVideo later initializes that view; its listener cues the stored id and keeps the player
 * for setFullscreen. So displayVideo needs the page at that position to have been instantiated,
 * and setFullscreen needs a player to have finished initializing.
 */
package com.galtevex.aircosmos.adapter;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.raltevan.util.webserviceconnectionapi.communication.rebuilder.KACResult;
import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.activities.VideoActivity;
import com.galtevex.aircosmos.utils.GAnalytics;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoPagerAdapter extends PagerAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private KACResult[] mData;
	/**
	 * Filled per position in instantiateItem and read by displayVideo.
	 */
	private YouTubePlayerView youTubePlayerViews[];
	private String videoIds[];
	/**
	 * The last player that initialized successfully; setFullscreen acts on it.
	 */
	private YouTubePlayer currentPlayer = null;

	public void displayVideo(int position) {
		youTubePlayerViews[position].initialize(mContext.getString(R.string.google_api_key), new VideoOnInitializeListener(position));
		// Analytics failures are caught and printed, so they do not affect the player
		// initialization already started.
		try {
			GAnalytics.sendScreen(mContext, "Video-" + mData[position].mToString("title"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void setFullscreen(boolean fullscreen) {
		currentPlayer.setFullscreen(fullscreen);
	}

	public VideoPagerAdapter(Context context, KACResult[] itemArray) {
		mContext = context;
		mData = itemArray;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		youTubePlayerViews = new YouTubePlayerView[mData.length];
		videoIds = new String[mData.length];

		// Lookbehinds for watch?v=, /videos/, /v/ or embed/ mark where the id starts, and the id
		// runs up to the next #, & or ?; for example, an embed value containing embed/abc123?rel=0
		// yields abc123.
		String pattern = "(?<=watch\\?v=|/videos/|/v/|embed\\/)[^#\\&\\?]*";
		Pattern compiledPattern = Pattern.compile(pattern);
		for (int i = 0; i < mData.length; i++) {
			Matcher matcher = compiledPattern.matcher(mData[i].mToString("embed"));
			if (matcher.find()) {
				videoIds[i] = matcher.group();
			} else {
				// An entry with no match keeps a null id, and that null is what gets cued for it.
				videoIds[i] = null;
			}
		}
	}

	@Override
	public Object instantiateItem(View collection, int position) {
		View row = mInflater.inflate(R.layout.page_video, null);
		((ViewPager) collection).addView(row);

		// Title
		((TextView) row.findViewById(R.id.video_page_title)).setText(mData[position].mToString("title"));
		// Description
		((TextView) row.findViewById(R.id.video_page_description)).setText(mData[position].mToString("desc"));

		// Durée
		try {
			// Seconds are split into minutes and the rest: 125 gives 2 and 5, shown as 2:5. A
			// value that does not parse lands in the catch and blanks the duration.
			Integer dureeS = Integer.valueOf(mData[position].mToString("time"));
			Integer dureeM = dureeS / 60;
			dureeS = dureeS % 60;
			((TextView) row.findViewById(R.id.video_page_duree)).setText(dureeM + ":" + dureeS);
		} catch (Exception e) {
			((TextView) row.findViewById(R.id.video_page_duree)).setText("");
		}

		// Nombre de vues
		((TextView) row.findViewById(R.id.video_page_nb_vues)).setText(mData[position].mToString("nbview") + " " + mContext.getResources().getString(R.string.video_views));

		// YouTube
		YouTubePlayerView youTubeView = (YouTubePlayerView) row.findViewById(R.id.video_page_youtube_view);
		// Replaces any earlier view for this position, so displayVideo targets the most recently
		// created page.
		youTubePlayerViews[position] = youTubeView;
		return row;
	}

	@Override
	public int getCount() {
		return mData.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public void finishUpdate(View arg0) {
	}

	@Override
	public void restoreState(Parcelable arg0, ClassLoader arg1) {
	}

	@Override
	public Parcelable saveState() {
		// No state is saved, which matches restoreState doing nothing.
		return null;
	}

	@Override
	public void startUpdate(View arg0) {
	}

	private class VideoOnInitializeListener implements YouTubePlayer.OnInitializedListener {
		private int position;

		public VideoOnInitializeListener(int position) {
			this.position = position;
		}

		@Override
		public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
			// A restored player is the current one too, for setFullscreen.
			currentPlayer = youTubePlayer;
			// A restored player keeps its own state; only a fresh one hides the fullscreen button
			// and cues the video, which loads it without starting playback.
			if (!wasRestored) {
				youTubePlayer.setShowFullscreenButton(false);
				youTubePlayer.cueVideo(videoIds[position]);
			}
		}

		@Override
		public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
			if (errorReason.isUserRecoverableError()) {
				// Requires the context to be a VideoActivity; the dialog lets the user resolve the
				// error, with 1 as its request code.
				errorReason.getErrorDialog((VideoActivity) mContext, 1).show();
			} else {
				// Other failures show the reason's text in a long toast.
				String errorMessage = String.format(mContext.getString(R.string.video_error), errorReason.toString());
				Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}
}
