/*
 * Feeds a ViewPager with one full image page per event photo. instantiateItem inflates the image
 * layout, clears any bitmap, starts an ImageCache load of the photo URL and adds the page to the
 * container. destroyItem removes the page, and the page view itself is the key that
 * isViewFromObject compares.
 */
package com.galtevex.aircosmos.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.model.EventPhoto;
import com.galtevex.aircosmos.utils.ImageCache;

import java.util.ArrayList;
import java.util.List;

public class EventPhotoAdapter extends PagerAdapter {

    private Context _context;
    private List<EventPhoto> _photos;

    /**
     * Creates a new EventPhotoAdapter.
     * 
     * @param context Application context.
     * @param objects List of photos.
     */
    public EventPhotoAdapter(Context context, List<EventPhoto> objects) {
        super();
        _context = context;
        // Copied so that later changes to the caller's list do not alter getCount while the pager
        // is showing pages.
        _photos = new ArrayList<EventPhoto>(objects);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getCount() {
        return _photos.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView mainView = (ImageView) LayoutInflater.from(_context).inflate(R.layout.image, null);
        mainView.setImageBitmap(null);
        EventPhoto photo = _photos.get(position);
        new ImageCache(mainView, photo.getUrl()).execute();
        container.addView(mainView);
        return mainView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
