/*
 * Shows one page per Why item with its title and comment count. Tapping a page serialises that
 * item to JSON with Gson and opens ArticleDetailActivity with it under the "EXTRA_WHY" key.
 */
package com.galtevex.aircosmos.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.activities.ArticleDetailActivity;
import com.galtevex.aircosmos.model.Why;
import com.google.gson.Gson;

import java.util.List;

public class WhyAdapter extends PagerAdapter{

	private Context _ctx;
	private List<Why> _items;
	
	public WhyAdapter(Context context, List<Why> _whys) {
		_ctx = context;
		_items = _whys;
	}
	
	@Override
	public int getCount()
	{
		return _items != null ? _items.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position){

		View mainView = View.inflate(_ctx, R.layout.why_item, null);	
		// The position is stored on the view so the click listener can look up the item later
		// without capturing the loop variable.
		mainView.setTag(position);

		TextView text = (TextView) mainView.findViewById(R.id.why_text);
		text.setText(_items.get(position).getTitle());

		TextView comments = (TextView) mainView.findViewById(R.id.why_comment_nb);
		comments.setText(_items.get(position).getNbComments());

		mainView.setOnClickListener(
			new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					
					// Reads back the position stored as the view's tag; it must be an Integer, or
					// this cast fails.
					int position = (Integer)view.getTag();
					
					Gson gson = new Gson();
					Intent intent = new Intent(_ctx, ArticleDetailActivity.class);
					
					// The whole item travels as a JSON string, so the receiving activity must
					// parse it back into a Why with the same field names.
					intent.putExtra("EXTRA_WHY", gson.toJson(_items.get(position)));
					_ctx.startActivity(intent);
				}
			}
		);
		container.addView(mainView);
		return mainView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View)object);
	}
}
