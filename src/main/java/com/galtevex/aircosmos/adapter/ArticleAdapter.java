/*
 * Endless article list for one section and keyword that loads pages of BATCH_SIZE from
 * ModelRequest, using the current count as the offset. Results come back through the handler and
 * must be handed to addArticles, which appends them and allows the next request.
 */
package com.galtevex.aircosmos.adapter;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.dao.ModelRequest;
import com.galtevex.aircosmos.model.Article;
import com.galtevex.aircosmos.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class ArticleAdapter extends EndlessAdapter{

	public static final int BATCH_SIZE = 10;
	/**
	 * With full pages from an empty list, requests go out at 0, 10 and so on up to 50 items; at
	 * 60, 60 plus 10 exceeds MAX and loading stops.
	 */
	private static final int MAX = 60;
	
	private Handler _handler;
	private int _listSize = 0;
	List<Article> tempList = new ArrayList<Article>();
	private String _sectionId;
	private String _keyword;
	private boolean _isLoading;
	private boolean _noLazyLoading;
	private Activity _activity;
	
	public ArticleAdapter(Activity activity, List<Article> list, String sectionId, String keyword, Handler handler) {
		super(new ArticleListAdapter(activity,0,list));
		_listSize = list.size();
		_keyword = keyword;
		_sectionId = sectionId;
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

		// Once lazy loading is disabled, the no_loading layout replaces the spinner row.
		return !_noLazyLoading ? LayoutInflater.from(_activity).inflate(R.layout.loading_white, null) : LayoutInflater.from(_activity).inflate(R.layout.no_loading, null);
	}
	
	@Override
	protected boolean cacheInBackground() throws Exception {

		if(_noLazyLoading) return false;
		
		boolean result = false;
		
		tempList.clear();
		
		if(_listSize + BATCH_SIZE <= MAX){
			Logger.l("cacheInBackground loading = " + _isLoading);
			
			// A call during an outstanding request sends nothing and still returns true.
			if(!_isLoading){
				
				_isLoading = true;
				
				ModelRequest.getInstance().articlesList(_sectionId, _listSize, BATCH_SIZE, _keyword, _handler);
				result = true;
				
			} else {
				result = true;
			}
		}
		
		return result;
	}

	public void addArticles(List<Article> articles) {
		tempList = articles;
		appendCachedData();
	}
	
	@Override
	protected void appendCachedData() {
		
		ArticleListAdapter adapter = (ArticleListAdapter)getWrappedAdapter();
		
		for (Article art : tempList) {
			adapter.add(art);
		}
		
		// A short page advances the offset by its real size; for example, 10 items plus a page of
		// 7 gives 17.
		_listSize += tempList.size();
		_isLoading = false;
		
	}	
}
