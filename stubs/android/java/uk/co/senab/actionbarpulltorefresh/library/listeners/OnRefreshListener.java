// Stand-in for ActionBar-PullToRefresh's listeners.OnRefreshListener.
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener
{
	/**
	 * Called when the user pulled the given view down far enough to refresh.
	 */
	void onRefreshStarted(View view);
}
