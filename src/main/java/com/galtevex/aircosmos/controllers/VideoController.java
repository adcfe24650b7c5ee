/*
 * Shows the videos from ModelRequest.youtubeChannel in a ViewPager, with a "page/total" indicator
 * kept in step with the selected page and each selected page asked to display its video. An empty
 * reply shows a notice instead, and the progress bar and loading view are hidden once the reply is
 * handled. onConfigurationChanged switches the pager's videos to fullscreen when called with a
 * landscape configuration and back otherwise.
 */
package com.galtevex.aircosmos.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.raltevan.util.webserviceconnectionapi.communication.rebuilder.KACResult;
import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.adapter.VideoPagerAdapter;
import com.galtevex.aircosmos.dao.ModelRequest;
import com.galtevex.aircosmos.utils.GAnalytics;

public class VideoController extends BaseController
{
	/**
	 * Items of the reply array; its length is the total in the indicator.
	 */
	private KACResult[] mData;

	private ViewPager mVideosPager;

	private TextView mPageIndicator;

	private VideoPagerAdapter videoPagerAdapter = null;

	public VideoController(Activity activity)
	{
		super(activity);
	}

	@Override
	protected void init()
	{
		mPageIndicator = (TextView) findViewById(R.id.videos_page_indicator);
		mVideosPager = (ViewPager) findViewById(R.id.videos_pager);

		mVideosPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int i)
			{
				// Pages count from 0, so page index 2 of 5 shows 3/5. mData and the adapter are
				// set before the pager has pages, so both exist here.
				mPageIndicator.setText((i + 1) + "/" + mData.length);
				videoPagerAdapter.displayVideo(i);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) { }

			@Override
			public void onPageScrollStateChanged(int i) {	}
		});
		// Gap between pages, in pixels.
		mVideosPager.setPageMargin(150);

		setCacheName("video");
		ModelRequest.getInstance().youtubeChannel(this);

		GAnalytics.sendScreen(getActivity(), "Vue/Videos");

	}

	@Override
	protected void onSuccess()
	{
		try
		{
			KACResult result = getResult();
			mData = result.toArray();

			if(mData.length > 0)
			{
				videoPagerAdapter = new VideoPagerAdapter(getActivity(), mData);

				mVideosPager.setAdapter(videoPagerAdapter);

				mPageIndicator.setText("1/" + mData.length);

				videoPagerAdapter.displayVideo(0);

			}
			else
			{
				// Nothing to show
				new AlertDialog.Builder(getActivity())
					.setMessage(R.string.video_none)
					.setPositiveButton(android.R.string.ok, null)
					.show();
			}

		}
		catch (Exception e)
		{
			// Any error while building the pager is only printed, so the lines below still hide
			// the progress bar.
			e.printStackTrace();
		}
		findViewById(R.id.videos_progress_bar).setVisibility(View.GONE);
		showLoading(false);
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		// Before the reply arrives there is no adapter to switch.
		if (videoPagerAdapter == null)
		{
			return;
		}

		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			videoPagerAdapter.setFullscreen(true);
		} else {
			videoPagerAdapter.setFullscreen(false);
		}
	}
}
