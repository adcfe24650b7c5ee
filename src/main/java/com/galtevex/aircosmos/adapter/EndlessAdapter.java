package com.galtevex.aircosmos.adapter;

import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.galtevex.aircosmos.utils.Logger;

/**
 * Shows the rows of a wrapped adapter followed, while more rows may come, by one pending row.
 * When the pending row is shown, cacheInBackground() asks for more: it returns true while more may
 * come, and false to drop the pending row.
 * <p>
 * In background mode (the default) it runs off the UI thread and appendCachedData() follows on the
 * UI thread. With setRunInBackground(false) it runs inline and only starts the loading: the
 * subclass appends the rows when they arrive, then the caller calls onDataReady().
 */
public abstract class EndlessAdapter extends BaseAdapter {

	private ListAdapter _wrapped;
	private boolean _keepOnAppending;
	private boolean _runInBackground;
	private AsyncTask<Void, Void, Boolean> _task;

	public EndlessAdapter(ListAdapter wrapped) {
		_wrapped = wrapped;
		_keepOnAppending = true;
		_runInBackground = true;
		// Rows added to the wrapped adapter show at once
		_wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	/**
	 * The row shown while more rows are being asked for.
	 */
	protected abstract View getPendingView(ViewGroup parent);

	/**
	 * Asks for more rows; returns true while more may come.
	 */
	protected abstract boolean cacheInBackground() throws Exception;

	/**
	 * Moves the rows got by cacheInBackground into the wrapped adapter.
	 */
	protected abstract void appendCachedData();

	public void setRunInBackground(boolean runInBackground) {
		_runInBackground = runInBackground;
	}

	public ListAdapter getWrappedAdapter() {
		return _wrapped;
	}

	/**
	 * Refreshes the list once the rows asked for have been appended (or none came), so the
	 * pending row asks again or goes.
	 */
	public void onDataReady() {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return _wrapped.getCount() + (_keepOnAppending ? 1 : 0);
	}

	private boolean isPending(int position) {
		return position == _wrapped.getCount();
	}

	@Override
	public Object getItem(int position) {
		return isPending(position) ? null : _wrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return isPending(position) ? -1 : _wrapped.getItemId(position);
	}

	@Override
	public int getViewTypeCount() {
		return _wrapped.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		return isPending(position) ? IGNORE_ITEM_VIEW_TYPE : _wrapped.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isPending(position) && _wrapped.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		if (!isPending(position)) {
			return _wrapped.getView(position, convertView, parent);
		}
		if (_runInBackground) {
			if (_task == null) {
				_task = new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						return loadMore();
					}

					@Override
					protected void onPostExecute(Boolean more) {
						_task = null;
						appendCachedData();
						_keepOnAppending = more;
						notifyDataSetChanged();
					}
				};
				_task.execute();
			}
		} else if (!loadMore()) {
			// The row count may not change while the list lays out its rows
			parent.post(new Runnable() {
				@Override
				public void run() {
					_keepOnAppending = false;
					notifyDataSetChanged();
				}
			});
		}
		return getPendingView(parent);
	}

	private boolean loadMore() {
		try {
			return cacheInBackground();
		} catch (Exception e) {
			Logger.l("EndlessAdapter: loading more failed: " + e);
			return false;
		}
	}
}
