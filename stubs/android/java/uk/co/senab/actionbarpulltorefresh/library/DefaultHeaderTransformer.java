// Stand-in for ActionBar-PullToRefresh's DefaultHeaderTransformer: the header shown over the
// PullToRefreshLayout while it refreshes (layout ptr_header: TextView ptr_text, ProgressBar
// ptr_progress).
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class DefaultHeaderTransformer
{
	private final View _headerView;

	DefaultHeaderTransformer(Context context, ViewGroup parent)
	{
		_headerView = LayoutInflater.from(context).inflate(R.layout.ptr_header, parent, false);
		_headerView.setVisibility(View.GONE);
	}

	public View getHeaderView()
	{
		return _headerView;
	}

	public void setProgressBarColor(int color)
	{
		((ProgressBar) _headerView.findViewById(R.id.ptr_progress)).setIndeterminateTintList(ColorStateList.valueOf(color));
	}
}
