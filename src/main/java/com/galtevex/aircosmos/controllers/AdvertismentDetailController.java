/*
 * Shows one advertisement's details. init reads the ad id from the launching intent, where the
 * list screen puts it under EXTRA_ID, and requests that ad's HTML. onSuccess loads the
 * 'announce_html' field into a WebView with JavaScript on. Links never navigate inside the
 * WebView: a tel: link starts a call through IntentHelper and every other link is ignored.
 */
package com.galtevex.aircosmos.controllers;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raltevan.util.webserviceconnectionapi.communication.rebuilder.KACResult;
import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.dao.ModelRequest;
import com.galtevex.aircosmos.utils.IntentHelper;

/**
 * Controller of the advertisement details page.
 *
 */
public class AdvertismentDetailController extends BaseController {

    // ---------------------------------------------------------------
    // ----- MEMBERS -----------------------------------------------
    // ---------------------------------------------------------------

    /**-------------- VIEWS AND LISTENERS**--------------------*/
    private WebView _webview;
    
    /**
     * Key for the intent.
     */
    public static final String EXTRA_ID = "EXTRA_ID";
    
    // ---------------------------------------------------------------
    // ----- CODE --------------------------------------------------
    // ---------------------------------------------------------------

    /**
     * Constructor
     * @param activity
     */
    public AdvertismentDetailController(Activity activity) {
        super(activity);
    }

    @Override
    protected void init() {
        _webview = (WebView) findViewById(R.id.advertisement_webview);
        String id = getActivity().getIntent().getStringExtra(AdvertismentDetailController.EXTRA_ID);
        // The name includes the id, so each ad's detail request has its own name, such as
        // 'advdetail42'.
        setCacheName("advdetail"+id);
        ModelRequest.getInstance().adHTML(id, AdvertismentDetailController.this);
    }
    
    @Override
    protected void onFail() {
        showLoading(false);
    }

    @Override
    protected void onSuccess() {
        KACResult result = getResult();
        KACResult html = result.toMap().get("announce_html");
        _webview.getSettings().setJavaScriptEnabled(true);
        _webview.getSettings().setDefaultTextEncodingName("UTF-8");
        _webview.getSettings().setLoadWithOverviewMode(true);
        _webview.getSettings().setUseWideViewPort(false);
        _webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The loading indicator stays up until the page finishes rendering, or until
                // onFail.
                showLoading(false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true for every URL keeps navigation out of the WebView; a tel: link
                // has its prefix stripped, so 'tel:0123' calls '0123'.
                if (url != null && url.startsWith("tel:")) {
                    IntentHelper.call(getActivity(), url.replace("tel:", ""));
                }
                return true;
            }
        });
        // The charset is given in the MIME type; the markup is taken as is, '#' and '%' included.
        _webview.loadDataWithBaseURL(null, html.toString(), "text/html; charset=UTF-8", "utf-8", null);
    }

}
