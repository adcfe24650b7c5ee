// Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout: a FrameLayout that, once set up,
// starts a refresh when its content (first child), scrolled to its top, is dragged down by more
// than PULL_DISTANCE_DP; the header shows until setRefreshComplete.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout
{
	public static final int PULL_DISTANCE_DP = 100;

	private DefaultHeaderTransformer _headerTransformer;
	private boolean _pullable;
	private OnRefreshListener _listener;
	private boolean _refreshing;
	private boolean _pulling;
	private float _startY;

	public PullToRefreshLayout(Context context)
	{
		super(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	void setup(Activity activity, boolean pullable, OnRefreshListener listener)
	{
		_pullable = pullable;
		_listener = listener;
		_headerTransformer = new DefaultHeaderTransformer(activity, this);
		// The library puts the header in the activity's window; this stub adds it as a child of
		// the layout.
		addView(_headerTransformer.getHeaderView());
	}

	public DefaultHeaderTransformer getHeaderTransformer()
	{
		return _headerTransformer;
	}

	public boolean isRefreshing()
	{
		return _refreshing;
	}

	public void setRefreshComplete()
	{
		_refreshing = false;
		_headerTransformer.getHeaderView().setVisibility(View.GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		return trackPull(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		trackPull(event);
		return _pullable;
	}

	/**
	 * @return true while a downward pull is under way (the touches are then this layout's)
	 */
	private boolean trackPull(MotionEvent event)
	{
		if (!_pullable || _refreshing || getChildCount() < 2)
			return false;
		View content = getChildAt(0);
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				_startY = event.getY();
				_pulling = false;
				break;
			case MotionEvent.ACTION_MOVE:
				float dy = event.getY() - _startY;
				if (!_pulling && dy > ViewConfiguration.get(getContext()).getScaledTouchSlop() && !content.canScrollVertically(-1))
					_pulling = true;
				// A fixed 100 dp; the library's threshold is a fraction of the pulled view's
				// height, half by default.
				if (_pulling && dy > PULL_DISTANCE_DP * getResources().getDisplayMetrics().density)
				{
					_pulling = false;
					_refreshing = true;
					_headerTransformer.getHeaderView().setVisibility(View.VISIBLE);
					if (_listener != null)
						_listener.onRefreshStarted(content);
				}
				break;
			default:
				_pulling = false;
		}
		return _pulling;
	}
}
