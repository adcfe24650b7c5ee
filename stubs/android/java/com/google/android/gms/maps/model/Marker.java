// Stand-in for Google Play services' maps.model.Marker: a marker shown on a GoogleMap.
package com.google.android.gms.maps.model;

public class Marker
{
	private final LatLng _position;

	public Marker(MarkerOptions options)
	{
		_position = options.getPosition();
	}

	public LatLng getPosition()
	{
		return _position;
	}
}
