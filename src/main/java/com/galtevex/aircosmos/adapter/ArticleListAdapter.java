/*
 * Array adapter that renders article rows with a reused view holder. Each bind sets the title,
 * category, formatted publish date and comment count, and resets the thumbnail to the placeholder.
 * It then starts an ImageCache load of the article's thumb, which switches to center cropping once
 * the image is shown.
 */
package com.galtevex.aircosmos.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.model.Article;
import com.galtevex.aircosmos.utils.ImageCache;
import com.galtevex.aircosmos.utils.Tools;

import java.util.List;

public class ArticleListAdapter extends ArrayAdapter<Article>{

	private Context _context;

	public ArticleListAdapter(Context context, int res, List<Article> objects) {
		super(context,res,objects);
		_context = context;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewWrapper wrapper = null;
		if (null == convertView) {
			// Holder lookups run once per inflated row and are kept in the tag for recycled rows.
			convertView = LayoutInflater.from(_context).inflate(R.layout.article_list_item2, null);
			wrapper = new ViewWrapper();
			wrapper.title = (TextView)convertView.findViewById(R.id.article_title);
			wrapper.cat = (TextView)convertView.findViewById(R.id.article_category);
			wrapper.thumb = (ImageView)convertView.findViewById(R.id.article_thumb);
			wrapper.date = (TextView)convertView.findViewById(R.id.article_date);
			wrapper.comm = (TextView)convertView.findViewById(R.id.article_comment_nb);
			convertView.setTag(wrapper);
		} else {
			wrapper = (ViewWrapper)convertView.getTag();
		}
		
		Article item = getItem(position);
		
		wrapper.title.setText(item.getTitle());
		wrapper.cat.setText(item.getCatTitle());
		// The date comes from Tools.getDate and is inserted into the home_section_publish_date
		// pattern.
		wrapper.date.setText(String.format(_context.getString(R.string.home_section_publish_date),Tools.getDate(item.getPublishDate())));
		wrapper.comm.setText(item.getNbComments());
		
		//default thumb
		wrapper.thumb.setScaleType(ImageView.ScaleType.FIT_XY);
		// The reset is needed because a recycled row still shows the previous article's image
		// until the new one loads.
		wrapper.thumb.setImageResource(R.drawable.home_cell_icon);
		
		//set thumb
		final ViewWrapper thumbWrapper = wrapper;
		// Unlike the advertisement rows, a thumb is requested for every article with no picture
		// check, and the load keeps its animation.
		new ImageCache(wrapper.thumb, item.getThumb())
		.setListener(new ImageCache.ImageCacheListener() {
			
			@Override
			public void onImageShow() {
				// Cropping applies only to a loaded image; the placeholder keeps FIT_XY.
				thumbWrapper.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			
			@Override
			public void onImageShow(Bitmap bmp) {
			}
			
			@Override
			public void onImageFail() {
			}
		}).execute();

		return convertView;
	}
	
	class ViewWrapper {
		TextView title;
		TextView cat;
		ImageView thumb;
		TextView comm;
		TextView date;
	}
}
