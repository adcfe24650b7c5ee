/*
 * Array adapter that renders advertisement rows with a reused view holder. Each row shows title,
 * type, description and price followed by a euro sign. A delete button appears only in the user's
 * own list and reports the row position to the DeleteListener. The thumbnail is reset to a
 * placeholder and, when the item has a picture, loaded through ImageCache and center-cropped once
 * shown.
 */
package com.galtevex.aircosmos.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.model.Advertisement;
import com.galtevex.aircosmos.utils.ImageCache;

import java.util.List;

public class AdvertisementListAdapter extends ArrayAdapter<Advertisement> implements View.OnClickListener{

	public interface DeleteListener {
		public void onDelete(int position);
	}
	
	private Context _context;
	private boolean _isMine;
	private DeleteListener _listener;
	
	public AdvertisementListAdapter(Context context, int textViewResourceId, List<Advertisement> objects, boolean isMine, DeleteListener listener) {
		super(context, textViewResourceId, objects);
		_context = context;
		_isMine = isMine;
		_listener = listener;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewWrapper wrapper = null;
		
		if(convertView == null){
			// Holder lookups run once per inflated row and are kept in the tag for recycled rows.
			convertView =  LayoutInflater.from(_context).inflate(R.layout.advertisment_item, null);
			wrapper = new ViewWrapper();
			
			wrapper.name = (TextView)convertView.findViewById(R.id.advertisment_name);
			wrapper.type = (TextView)convertView.findViewById(R.id.advertisment_type);
			wrapper.desc = (TextView)convertView.findViewById(R.id.advertisment_desc);
			wrapper.thumb = (ImageView)convertView.findViewById(R.id.advertisment_thumb);
			wrapper.price = (TextView)convertView.findViewById(R.id.advertisment_price);
			wrapper.delete = (ImageButton)convertView.findViewById(R.id.advertisment_delete);
			
			convertView.setTag(wrapper);
		} else {
			wrapper = (ViewWrapper)convertView.getTag();
		}
		
		Advertisement item = getItem(position);
		
		wrapper.name.setText(item.getTitle());
		wrapper.type.setText(item.getTypeName());
		wrapper.desc.setText(item.getDesc());
		wrapper.price.setText(item.getPrice() + " €");
		
		if(_isMine){
			// The position tag is rewritten on every bind because a recycled button may still
			// carry the position of another row.
			wrapper.delete.setTag(position);
			wrapper.delete.setOnClickListener(this);
			wrapper.delete.setVisibility(View.VISIBLE);
		} else {
			wrapper.delete.setVisibility(View.GONE);
		}
		
		wrapper.thumb.setScaleType(ImageView.ScaleType.FIT_XY);
		// The reset is needed because a recycled row still shows the previous item's image until
		// the new one loads.
		wrapper.thumb.setImageResource(R.drawable.home_cell_icon);
		
		if(item.hasPicture()){
			final ViewWrapper thumbWrapper = wrapper;
			// Only items with a picture start a load, and it runs without animation.
			new ImageCache(wrapper.thumb, item.getUrl())
			.disableAnimation()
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
		}
		
		return convertView;
	}
	
	class ViewWrapper {
		TextView name;
		TextView type;
		TextView desc;
		ImageView thumb;
		TextView price;

		ImageButton delete;
	}

	@Override
	public void onClick(View v) {
		if(_listener != null){
			// The Integer comes from the tag set in getView, so the listener gets the row's
			// adapter position.
			_listener.onDelete((Integer) v.getTag());
		}
	}
}
