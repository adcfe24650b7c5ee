// Stand-in for ActionBar-PullToRefresh's ActionBarPullToRefresh: the fluent set-up of a
// PullToRefreshLayout.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh
{
	public static SetupWizard from(Activity activity)
	{
		return new SetupWizard(activity);
	}

	public static class SetupWizard
	{
		private final Activity _activity;
		private boolean _allChildrenPullable;
		private OnRefreshListener _listener;

		private SetupWizard(Activity activity)
		{
			_activity = activity;
		}

		/**
		 * Without it no child of the layout can be pulled.
		 */
		public SetupWizard allChildrenArePullable()
		{
			_allChildrenPullable = true;
			return this;
		}

		public SetupWizard listener(OnRefreshListener listener)
		{
			_listener = listener;
			return this;
		}

		public void setup(PullToRefreshLayout layout)
		{
			layout.setup(_activity, _allChildrenPullable, _listener);
		}
	}
}
