/*
 * Supplies the pages of a swipeable pager over a list of photos. Each page is an ImageView
 * inflated from the image layout, filled by an ImageCache task from the item's full-size URL, and
 * added to the container. The object returned for a page is that view itself, which
 * isViewFromObject and destroyItem rely on. A tap on any page reaches the one listener, without
 * the position.
 */
package com.galtevex.aircosmos.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.model.GalleryItem;
import com.galtevex.aircosmos.utils.ImageCache;

import java.util.List;

/**
 * Pages the full-size photos of an album; a tap on a photo is reported to the listener.
 */
public class ImageAdapter extends PagerAdapter {

	public interface ImageClickListener {
		void onClick();
	}

	private Activity _activity;
	private List<GalleryItem> _items;
	private ImageClickListener _listener;

	public ImageAdapter(Activity activity, List<GalleryItem> items, ImageClickListener listener) {
		_activity = activity;
		_items = items;
		_listener = listener;
	}

	@Override
	public int getCount() {
		return _items.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// A plain identity check is enough because instantiateItem returns the page view as its
		// key object.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// The page is inflated with a null parent; the container supplies its layout params when
		// the view is added below.
		ImageView image = (ImageView) LayoutInflater.from(_activity).inflate(R.layout.image, null);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// _listener is called without a null check, so the constructor must be given a
				// listener.
				_listener.onClick();
			}
		});
		new ImageCache(image, _items.get(position).getUrl()).execute();
		container.addView(image);
		return image;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// object is the view that instantiateItem returned for this position.
		container.removeView((View) object);
	}
}
