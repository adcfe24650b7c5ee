// Stand-in for Google Play services' maps.GoogleMap: keeps the camera, the markers and the
// listeners; with my-location enabled it forwards the device's location fixes (LocationManager)
// to the OnMyLocationChangeListener; SupportMapFragment's view reports taps through click().
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap
{
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnMapClickListener
	{
		void onMapClick(LatLng point);
	}

	public interface OnMyLocationChangeListener
	{
		void onMyLocationChange(Location location);
	}

	private final LocationManager _locationManager;
	private final List<Marker> _markers = new ArrayList<Marker>();
	private int _mapType = MAP_TYPE_NORMAL;
	private LatLng _target = new LatLng(0, 0);
	private float _zoom = 2;
	private boolean _myLocationEnabled;
	private OnMapClickListener _clickListener;
	private OnMyLocationChangeListener _myLocationListener;

	private final LocationListener _locationListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			if (_myLocationListener != null)
				_myLocationListener.onMyLocationChange(location);
		}
	};

	GoogleMap(Context context)
	{
		_locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void setMapType(int type)
	{
		_mapType = type;
	}

	public int getMapType()
	{
		return _mapType;
	}

	public void setMyLocationEnabled(boolean enabled)
	{
		if (enabled == _myLocationEnabled)
			return;
		_myLocationEnabled = enabled;
		try
		{
			if (enabled)
			{
				for (String provider : _locationManager.getAllProviders())
					if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
						_locationManager.requestLocationUpdates(provider, 0, 0, _locationListener, Looper.getMainLooper());
			}
			else
				_locationManager.removeUpdates(_locationListener);
		}
		catch (SecurityException e)
		{
			_myLocationEnabled = false;
		}
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener)
	{
		_myLocationListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener)
	{
		_clickListener = listener;
	}

	public void moveCamera(CameraUpdate update)
	{
		_target = update.target;
		_zoom = update.zoom;
	}

	public void clear()
	{
		_markers.clear();
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(options);
		_markers.add(marker);
		return marker;
	}

	/**
	 * A tap dx, dy pixels from the centre of the map's view, reported as the position it shows
	 * (256 pixels span the world at zoom 0, as on web maps).
	 */
	void click(float dx, float dy)
	{
		double degreesPerPixel = 360 / (256 * Math.pow(2, _zoom));
		LatLng point = new LatLng(_target.latitude - dy * degreesPerPixel, _target.longitude + dx * degreesPerPixel);
		if (_clickListener != null)
			_clickListener.onMapClick(point);
	}
}
