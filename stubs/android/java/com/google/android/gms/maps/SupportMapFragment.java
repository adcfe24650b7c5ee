// Stand-in for Google Play services' maps.SupportMapFragment: a support Fragment whose view is a
// plain View; a tap on it (a touch, or performClick for the centre) is reported to the GoogleMap's
// OnMapClickListener as the position under the finger.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment
{
	private GoogleMap _map;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		if (_map == null)
			_map = new GoogleMap(context.getApplicationContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return new MapView(inflater.getContext());
	}

	@Override
	public void onDestroy()
	{
		_map.setMyLocationEnabled(false);
		super.onDestroy();
	}

	/**
	 * The map, once the fragment is attached to its activity (null before).
	 */
	public GoogleMap getMap()
	{
		return _map;
	}

	private class MapView extends View
	{
		private float _dx;
		private float _dy;

		MapView(Context context)
		{
			super(context);
			setClickable(true);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			if (event.getActionMasked() == MotionEvent.ACTION_UP)
			{
				_dx = event.getX() - getWidth() / 2f;
				_dy = event.getY() - getHeight() / 2f;
				performClick();
			}
			return true;
		}

		@Override
		public boolean performClick()
		{
			super.performClick();
			_map.click(_dx, _dy);
			_dx = 0;
			_dy = 0;
			return true;
		}
	}
}
