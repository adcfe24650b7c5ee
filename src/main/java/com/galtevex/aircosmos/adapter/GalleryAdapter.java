/*
 * Feeds an album grid. Each cell reuses or inflates the thumb layout and clears its image. It then
 * starts an ImageCache task that loads the album's thumbnail into that image view.
 */
package com.galtevex.aircosmos.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.model.GalleryItem;
import com.galtevex.aircosmos.utils.ImageCache;

import java.util.List;

/**
 * Album grid: one thumbnail per album.
 */
public class GalleryAdapter extends ArrayAdapter<GalleryItem> {

	private Activity _activity;

	public GalleryAdapter(Activity activity, int resource, List<GalleryItem> items) {
		super(activity, resource, items);
		_activity = activity;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The cell is inflated against the parent for its layout params but is not attached,
			// because the list attaches the returned view itself.
			convertView = LayoutInflater.from(_activity).inflate(R.layout.thumb, parent, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		// A recycled cell still holds the previous album's thumbnail
		image.setImageBitmap(null);
		// A new task is started on every call, including for a recycled cell.
		new ImageCache(image, getItem(position).getThumb()).execute();
		return convertView;
	}
}
