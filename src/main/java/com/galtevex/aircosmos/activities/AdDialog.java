/*
 * Shows an ad in a dialog holding a WebView and five navigation buttons. Each show() rebuilds the
 * content through init(), takes the ad from the AdManager singleton and loads its banner link, or
 * its splash link when the banner link is empty. A loading view appears before each navigation and
 * is hidden when a page finishes.
 */
package com.galtevex.aircosmos.activities;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.managers.AdManager;
import com.galtevex.aircosmos.model.Advert;

public class AdDialog extends Dialog implements android.view.View.OnClickListener	
{
	
	private ImageButton 		_btnClose;
	private ImageButton 		_btnNext;
	private ImageButton 		_btnPrevious;
	private ImageButton 		_btnReload;
	private ImageButton 		_btnHome;
	
	private WebView				_webView;
	
	private Advert				_ad;
	
	private AdDialogListener 	_listener;
	
	private View				_loadingView;
	
	public AdDialog(Activity activity, int themeId) 
	{
		super(activity, themeId);
		getWindow().getAttributes().windowAnimations = themeId;
		
	}
	
	@Override
	public void show() 
	{
		// Content and ad are set up again on every show, not once in the constructor.
		init();
		super.show();
	}
	
	private void init()
	{
		setContentView(R.layout.advert);
		
		if(AdManager.getInstance().adAvailable())
			_ad = AdManager.getInstance().getAd();
		_loadingView = findViewById(R.id.loading);
		
		_btnClose = (ImageButton) findViewById(R.id.ad_btn_close);
		_btnNext = (ImageButton) findViewById(R.id.ad_btn_next);
		_btnPrevious = (ImageButton) findViewById(R.id.ad_btn_previous);
		_btnReload = (ImageButton) findViewById(R.id.ad_btn_reload);
		_btnHome = (ImageButton) findViewById(R.id.ad_btn_home);
		
		_btnClose.setOnClickListener(this);
		_btnNext.setOnClickListener(this);
		_btnPrevious.setOnClickListener(this);
		_btnReload.setOnClickListener(this);
		_btnHome.setOnClickListener(this);
		
		_webView = (WebView) findViewById(R.id.webview);
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.getSettings().setDefaultTextEncodingName("UTF-8");
		_webView.getSettings().setLoadWithOverviewMode(true);
		_webView.getSettings().setUseWideViewPort(true);
		_webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
		// Returning true after loading the url keeps links inside this WebView; each such load
		// shows the loading view, which onPageFinished hides.
		_webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				_loadingView.setVisibility(View.VISIBLE);
				view.loadUrl(url);
				return true;
			}
			
			public void onPageFinished(WebView view, String url)
			{
				_loadingView.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}
			
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
			{}
			
		});
		
		// When both links are empty, no page is loaded.
		if(!_ad.getBannerlink().isEmpty())
			_webView.loadUrl(_ad.getBannerlink());
		else if (!_ad.getSplashlink().isEmpty())
			_webView.loadUrl(_ad.getSplashlink());
	}
	
	public AdDialog setListener(AdDialogListener listener)
	{
		_listener = listener;
		return this;
	}
	
	@Override
	public void dismiss() 
	{
		// The listener hears onClose before super.dismiss, for the close and home buttons and any
		// other dismiss() call.
		if(_listener != null)
			_listener.onClose();
		super.dismiss();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ad_btn_close :
		case R.id.ad_btn_home :
			dismiss();
			break;

		case R.id.ad_btn_next :
			// The loading view appears only when history allows the move, since only then does a
			// page load follow to hide it.
			if(_webView.canGoForward()) {
				_loadingView.setVisibility(View.VISIBLE);
            	_webView.goForward();
			}
			break;
		case R.id.ad_btn_previous :
			if(_webView.canGoBack()) {
				_loadingView.setVisibility(View.VISIBLE);
            	_webView.goBack();
            }
            break;
		case R.id.ad_btn_reload :
			_loadingView.setVisibility(View.VISIBLE);
			_webView.reload();
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Lets the owner learn of closing; set through setListener, which returns this for chaining.
	 */
	public interface AdDialogListener
	{
		public void onClose();
	}

}
