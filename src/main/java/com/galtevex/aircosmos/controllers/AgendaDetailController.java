/*
 * Shows one event, taken from the static event field that the agenda list sets before this screen
 * opens. The screen has a ViewPager of photos with an "n/total" counter, a WebView loading the
 * event's HTML, and a bottom bar of actions. Each bar button appears only when the event has
 * matching data, and each starts a share, call, mail, itinerary or link intent. The detail button
 * slides the bar with a TranslateAnimation; onAnimationEnd then shifts its top margin by the same
 * height so the bar stays where the animation left it. A second WebView toggles an itinerary page.
 */
package com.galtevex.aircosmos.controllers;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.activities.AgendaDetailActivity;
import com.galtevex.aircosmos.adapter.EventPhotoAdapter;
import com.galtevex.aircosmos.model.Event;
import com.galtevex.aircosmos.utils.GAnalytics;
import com.galtevex.aircosmos.utils.IntentHelper;

public class AgendaDetailController extends BaseController implements ViewPager.OnPageChangeListener, View.OnClickListener, Animation.AnimationListener {

		/**
		 * init reads this at once, so it must be non-null before the activity is created.
		 */
		public static Event event;
		
		private WebView _webview;
		private ViewPager _pager;
		private TextView _imageNumber;
		private View _bottomBar;
		private ImageButton _detailBtn; 
		private WebView _itineraryWebview;
		private ImageButton _itineraryBtn;
		
		private Animation slideUp;
		private Animation slideDown;
		/**
		 * Distance the bar moves, read from the measured bottom_bar_buttons view; it is -1 until
		 * first measured.
		 */
		private int _barHeight;
		/**
		 * Tracks which animation runs next, while _isAnimating makes detail taps be ignored until
		 * onAnimationEnd clears it.
		 */
		private boolean _bottomBarIsVisible;
		private boolean _isAnimating;
	
	public AgendaDetailController(Activity activity) {
		super(activity);
	}

	@Override
	public void init() {
		_webview = (WebView) findViewById(R.id.event_webview);
		_pager = (ViewPager) findViewById(R.id.image_pager);
		_imageNumber = (TextView) findViewById(R.id.image_number);
		_bottomBar = findViewById(R.id.bottom_bar);
		_detailBtn = (ImageButton) findViewById(R.id.btn_detail);
		_itineraryWebview = (WebView) findViewById(R.id.itinerary_webview);
		_itineraryBtn = (ImageButton) findViewById(R.id.btn_itinerary_webview);

		_bottomBarIsVisible = false;
		_isAnimating = false;
		_barHeight = -1;
		
		// The detail and itinerary buttons may be absent from the layout in use, hence the null
		// checks.
		if(_detailBtn != null)
			_detailBtn.setOnClickListener(this);
		
		if(_itineraryBtn != null)
			_itineraryBtn.setOnClickListener(this);
		
		if(event.hasPhotos()) {
			_pager.setAdapter(new EventPhotoAdapter(getActivity(), event.getPhotos()));
			_pager.setOnPageChangeListener(this);
			_imageNumber.setText("1/" + event.getPhotos().size());
			// The tag keeps the zero-based page index while the text shows it one-based; for
			// example, page 0 of 5 photos reads "1/5".
			_imageNumber.setTag(Integer.valueOf(0));
		} else {
			findViewById(R.id.orientation).setVisibility(View.GONE);
			_imageNumber.setVisibility(View.GONE);
			_pager.setVisibility(View.GONE);
		}
		
		_webview.getSettings().setJavaScriptEnabled(true);
		_webview.getSettings().setDefaultTextEncodingName("UTF-8");
		_webview.getSettings().setLoadWithOverviewMode(true);
		_webview.setWebViewClient(new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				showLoading(false);
			}
		});

		// The WebViewClient set above hides the loading indicator once this page finishes.
		_webview.loadUrl(event.getHtml());
		
		setBottomBar();
		GAnalytics.sendScreen(getActivity(), "Vue/Agenda");
	}	
	
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public void onPageSelected(int position) {
		_imageNumber.setTag(position);
		_imageNumber.setText(position+1 + "/" + event.getPhotos().size());
	}

	public void onPageScrollStateChanged(int state) {
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btn_detail) {
			createAnimations();
			if(!_isAnimating) {
				_isAnimating = true;
				// The flag flips as the animation starts, so it records the state the bar will
				// reach rather than the one it leaves.
				_bottomBar.startAnimation(_bottomBarIsVisible ? slideDown : slideUp);
				
				_bottomBarIsVisible = !_bottomBarIsVisible;
			}
		} else if(v.getId() == R.id.btn_share) {
			// Each external action clears AgendaDetailActivity.ENTERING before launching another
			// app's intent; mail and web use only the first address or link.
			AgendaDetailActivity.ENTERING = false;
			IntentHelper.share(getActivity(), event.getShareUrl());
		} else if(v.getId() == R.id.btn_call) {
			AgendaDetailActivity.ENTERING = false;
			IntentHelper.call(getActivity(), event.getPhone());
		} else if(v.getId() == R.id.btn_write) {
			AgendaDetailActivity.ENTERING = false;
			IntentHelper.writeMail(getActivity(), event.getEmail().get(0));
		} else if(v.getId() == R.id.btn_itinerary) {
			AgendaDetailActivity.ENTERING = false;
			IntentHelper.itinerary(getActivity(), event.getLatitude(), event.getLongitude());
		} else if(v.getId() == R.id.btn_web) {
			AgendaDetailActivity.ENTERING = false;
			IntentHelper.openLink(getActivity(), event.getUrl().get(0));
		} else if(v.getId() == R.id.btn_itinerary_webview) {
			// Opening loads the event's itinerary URL and grants geolocation to any page that
			// asks, without keeping the grant. It shows loading until onPageFinished. Closing only
			// hides the view and restores the map icon.
			if(_itineraryWebview.getVisibility() == View.GONE) {
				_itineraryBtn.setImageResource(R.drawable.announce_btn_list_off);
				_itineraryWebview.loadUrl(event.getItinerary());
				_itineraryWebview.getSettings().setJavaScriptEnabled(true);
				_itineraryWebview.getSettings().setDefaultTextEncodingName("UTF-8");
				_itineraryWebview.getSettings().setLoadWithOverviewMode(true);
				_itineraryWebview.setWebViewClient(new WebViewClient(){
					public void onPageFinished(WebView view, String url) {
						showLoading(false);
					}
				});
				_itineraryWebview.setWebChromeClient(new WebChromeClient(){
					   public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
						     callback.invoke(origin, true, false);
						}
				});
				_itineraryWebview.setVisibility(View.VISIBLE);
				showLoading(true);
			} else {
				_itineraryWebview.setVisibility(View.GONE);
				_itineraryBtn.setImageResource(R.drawable.listing_btn_map);
			}
		}
	}

	private void createAnimations() {
		// The measured height stays zero until the bar has been laid out, so it is re-read until
		// positive; the two animations themselves are built once and then reused.
		if(_barHeight <= 0)
			_barHeight = findViewById(R.id.bottom_bar_buttons).getMeasuredHeight();
		
		if(slideUp == null) {
			// slideUp moves the bar upward by the bar height and slideDown moves it downward by
			// the same amount, each over 500 ms.
			slideUp = new TranslateAnimation(0, 0, 0, -_barHeight);
			slideUp.setDuration(500);
			slideUp.setFillEnabled(true);
			slideUp.setFillBefore(true);
			slideUp.setAnimationListener(this);
		}
		if(slideDown == null) {
			slideDown = new TranslateAnimation(0, 0, 0, _barHeight);
			slideDown.setDuration(500);
			slideDown.setFillEnabled(true);
			slideDown.setFillBefore(true);
			slideDown.setAnimationListener(this);
		}
	}
	
	/**
	 * Each action button is shown only when the event holds the data it needs, and all of them
	 * route to this controller's onClick.
	 */
	private void setBottomBar() {
		if(_bottomBar != null) {
			findViewById(R.id.btn_call).setVisibility(event.hasPhone() ? View.VISIBLE : View.GONE);
			findViewById(R.id.btn_write).setVisibility(event.hasEmail() ? View.VISIBLE : View.GONE);
			findViewById(R.id.btn_share).setVisibility(event.hasShareUrl() ? View.VISIBLE : View.GONE);
			findViewById(R.id.btn_itinerary).setVisibility(event.hasItinerary() ? View.VISIBLE : View.GONE);
			findViewById(R.id.btn_web).setVisibility(event.hasUrl() ? View.VISIBLE : View.GONE);
			
			findViewById(R.id.btn_call).setOnClickListener(this);
			findViewById(R.id.btn_write).setOnClickListener(this);
			findViewById(R.id.btn_share).setOnClickListener(this);
			findViewById(R.id.btn_itinerary).setOnClickListener(this);
			findViewById(R.id.btn_web).setOnClickListener(this);
		}
	}

	@Override
	public void onAnimationStart(Animation animation) {
		View main = findViewById(R.id.agenda_detail);
		int h = main.getHeight();
		int w = main.getWidth();
		// Lays out the main view taller by the bar height each time an animation starts.
		main.layout(0, 0, w, h + _barHeight);
	}

	public void onAnimationEnd(Animation animation) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _bottomBar.getLayoutParams();
        int top = layoutParams.topMargin;
        // A view animation does not move the view's layout, so the top margin is shifted by the
        // same distance: slideDown adds _barHeight and slideUp subtracts it.
        layoutParams.topMargin = top + (animation == slideDown ? _barHeight : -_barHeight);
        _bottomBar.setLayoutParams(layoutParams);
        
        _isAnimating = false;
	}

	public void onAnimationRepeat(Animation animation) {
	}
}
