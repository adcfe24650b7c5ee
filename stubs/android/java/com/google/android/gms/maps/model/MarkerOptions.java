// Stand-in for Google Play services' maps.model.MarkerOptions: what a marker is added with.
package com.google.android.gms.maps.model;

public class MarkerOptions
{
	private LatLng _position;

	public MarkerOptions position(LatLng position)
	{
		_position = position;
		return this;
	}

	public LatLng getPosition()
	{
		return _position;
	}
}
