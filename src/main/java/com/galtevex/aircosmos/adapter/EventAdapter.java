/*
 * Endless event list filtered by type, date and city that requests pages from ModelRequest, with
 * the current count as the offset and BATCH_SIZE as the size. Results arrive through the handler
 * and must be passed to addArticles, which appends them to the wrapped EventListAdapter and clears
 * the loading flag.
 */
package com.galtevex.aircosmos.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.dao.ModelRequest;
import com.galtevex.aircosmos.model.Event;
import com.galtevex.aircosmos.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EventAdapter extends EndlessAdapter{

	public static final int BATCH_SIZE = 10;
	/**
	 * Pages load while the count plus 10 stays at most 50, so from 41 events on no further request
	 * is sent.
	 */
	private static final int MAX = 50;
	
	private Handler _handler;
	private int _listSize = 0;
	List<Event> tempList = new ArrayList<Event>();
	private boolean _isLoading;
	private String _type;
	private String _date;
	private String _city;
	private boolean _noLazyLoading;
	private Activity _activity;
	
	public EventAdapter(Activity activity, List<Event> list, String type, String date, String city, Handler handler) {
		super(new EventListAdapter(activity,0,list));
		_listSize = list.size();
		_type = type;
		_date = date;
		_city = city;
		_activity = activity;
		_handler = handler;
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
			
			// A call during an outstanding request sends nothing but returns true; only
			// appendCachedData clears the flag.
			if(!_isLoading){
				
				_isLoading = true;
				
				// Filters go in a map keyed "type", "date" and "city", and null values are put as
				// they are.
				HashMap<String, String> settings = new HashMap<String, String>();
				settings.put("type", _type);
				settings.put("date", _date);
				settings.put("city", _city);
				
				// "date" and "asc" are passed as fixed arguments with every page request.
				ModelRequest.getInstance().eventsList(settings, _listSize, BATCH_SIZE, "date", "asc", _handler);
				result = true;
				
			} else {
				result = true;
			}
		}
		
		return result;
	}

	public void addArticles(List<Event> events) {
		tempList = events;
		appendCachedData();
	}
	
	@Override
	protected void appendCachedData() {
		
		EventListAdapter adapter = (EventListAdapter)getWrappedAdapter();
		
		for (Event ev : tempList) {
			adapter.add(ev);
		}
		
		// Short pages advance the offset by their real size, so the next request starts right
		// after the last event received.
		_listSize += tempList.size();
		_isLoading = false;
		
	}	
}
