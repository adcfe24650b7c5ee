/*
 * Binds a list of events to rows of the event_item layout, reusing recycled rows through a
 * tag-held holder of their child views. For each row, getView fills the title, city, date and
 * category text and resets the thumbnail to a placeholder. When the event has photos, it then
 * starts an ImageCache load of the first photo's thumbnail, which switches the image to
 * center-crop once it is shown.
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
import com.galtevex.aircosmos.model.Event;
import com.galtevex.aircosmos.utils.ImageCache;

import java.util.List;

public class EventListAdapter extends ArrayAdapter<Event> {

    /**
     * Used only to inflate rows in getView; the event list itself is held by ArrayAdapter through
     * the super call.
     */
    private Context _context;

    public EventListAdapter(Context context, int textViewResourceId, List<Event> articles) {
        super(context, textViewResourceId, articles);
        _context = context;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Holds the row's child views so recycled rows skip the findViewById lookups; the tag set
        // on a new row is read back on reuse.
        ViewWrapper wrapper;

        // first, create or get recycling View
        if (convertView == null) {

            // Every row inflated here gets a holder tag, which the else branch relies on when the
            // row comes back as convertView.
            convertView = LayoutInflater.from(_context).inflate(
                    R.layout.event_item, null);

            wrapper = new ViewWrapper();

            wrapper.title = (TextView) convertView.findViewById(R.id.event_title);
            wrapper.date = (TextView) convertView.findViewById(R.id.event_date);
            wrapper.city = (TextView) convertView.findViewById(R.id.event_city);
            wrapper.thumb = (ImageView) convertView.findViewById(R.id.event_thumb);
            wrapper.cat = (TextView) convertView.findViewById(R.id.event_cat);

            convertView.setTag(wrapper);
        } else {
            wrapper = (ViewWrapper) convertView.getTag();
        }

        Event item = getItem(position);

        wrapper.title.setText(item.getName());
        wrapper.city.setText(item.getCity());
        wrapper.date.setText(item.getDate());
        wrapper.cat.setText(item.getCategory());

        // Initialize the thumbnail
        wrapper.thumb.setScaleType(ImageView.ScaleType.FIT_XY);
        // A recycled row may still show the previous event's image, so the placeholder and FIT_XY
        // scale are restored before any load; events without photos keep the placeholder.
        wrapper.thumb.setImageResource(R.drawable.home_cell_icon);
        if (item.hasPhotos()) {
            // Only the first photo's thumbnail is loaded; the listener switches to CENTER_CROP
            // once ImageCache reports the image shown, and the placeholder stays when the load
            // fails.
            new ImageCache(wrapper.thumb, item.getPhotos().get(0).getThumb())
                    .setListener(new ImageCache.ImageCacheListener() {
                        @Override
                        public void onImageShow() {
                            wrapper.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }

                        @Override
                        public void onImageShow(Bitmap bmp) {
                        }

                        @Override
                        public void onImageFail() {
                        }
                    }).execute();
        }

        return convertView;
    }

    class ViewWrapper {
        TextView title;
        TextView cat;
        TextView date;
        TextView city;
        ImageView thumb;
    }
}
