/*
 * Endless list of advertisements that loads more items page by page from ModelRequest.
 * cacheInBackground asks for BATCH_SIZE items starting at the current count, and the answer
 * arrives on the handler. The caller must pass that answer to addArticles, which appends the items
 * and clears the loading flag. Loading stops once another page would pass MAX.
 */
package com.galtevex.aircosmos.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.dao.ModelRequest;
import com.galtevex.aircosmos.model.Advertisement;
import com.galtevex.aircosmos.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class AdvertisementAdapter extends EndlessAdapter{

	public static final int BATCH_SIZE = 10;
	/**
	 * Ceiling on the total count: a request goes out only while the count plus BATCH_SIZE is at
	 * most 500, so from 491 items on no more pages load.
	 */
	private static final int MAX = 500;
	
	private Handler _handler;
	private int _listSize = 0;
	List<Advertisement> tempList = new ArrayList<Advertisement>();
	private boolean _isLoading;
	private boolean _isMine;
	private String _keyword;
	private String _typeId;
	private String _postCode;
	private boolean _noLazyLoading;
	private Activity _activity;
	
	/**
	 * The handler must be both a Handler and a DeleteListener, since it receives the page results
	 * as well as the row delete clicks.
	 */
	public <T extends Handler & AdvertisementListAdapter.DeleteListener> AdvertisementAdapter(Activity activity, List<Advertisement> list, boolean isMine, String keyword, String typeId, String postCode, T handler) {
		super(new AdvertisementListAdapter(activity,0,list,isMine,handler));
		_listSize = list.size();
		_keyword = keyword;
		_typeId = typeId;
		_postCode = postCode;
		_activity = activity;
		_handler = handler;
		_isMine = isMine;
		// Loading runs on the calling thread; the request itself reports back through the handler.
		setRunInBackground(false);
		_noLazyLoading = false;
		_isLoading = false;
	}
	
	public void disableLazyLoading(){
		_noLazyLoading = true;
	}

	@Override
	protected View getPendingView(ViewGroup parent) {
		return !_noLazyLoading ? LayoutInflater.from(_activity).inflate(R.layout.loading_white, null) : LayoutInflater.from(_activity).inflate(R.layout.no_loading, null);
	}
	
	@Override
	protected boolean cacheInBackground() throws Exception {
		
		if(_noLazyLoading) return false;
		
		boolean result = false;
		
		tempList.clear();
		
		if(_listSize + BATCH_SIZE <= MAX){
			Logger.l("cacheInBackground loading = " + _isLoading);
			
			// While a request is outstanding no second one is sent, but true is still returned;
			// only appendCachedData resets the flag.
			if(!_isLoading){
				
				_isLoading = true;
				
				ModelRequest.getInstance().adsList(_keyword, _typeId, _postCode, _listSize, BATCH_SIZE, _isMine, _handler);
				result = true;
				
			} else {
				result = true;
			}
		}
		
		return result;
	}

	public void addArticles(List<Advertisement> events) {
		tempList = events;
		appendCachedData();
	}
	
	@Override
	protected void appendCachedData() {
		
		@SuppressWarnings("unchecked")
		AdvertisementListAdapter adapter = (AdvertisementListAdapter)getWrappedAdapter();
		
		for (Advertisement ev : tempList) {
			adapter.add(ev);
		}
		
		// The offset for the next page grows by the number of items actually received.
		_listSize += tempList.size();
		_isLoading = false;
		
	}	
}
