/*
 * Gets one location fix by listening to whichever of the GPS and network providers are enabled.
 * The first fix from either listener is delivered through LocationResult and stops both listeners.
 * If no fix arrives within 20 seconds, GetLastLocation runs on the Timer's thread and delivers the
 * newer last-known location, or null. getLocation returns false without ever calling back when
 * neither provider is enabled, and it must run before any listener fires, since the listeners use
 * _timer and _lastLocationTask.
 */
package com.galtevex.aircosmos.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

public class Locator {

	private Timer _timer;
	private TimerTask _lastLocationTask;
	private LocationManager _locManager;
	private LocationResult _locationResult;
	private boolean _gps_enabled = false;
	private boolean _network_enabled = false;

	public boolean getLocation(Context context, LocationResult result) {
		_locationResult = result;
		// The LocationResult callback passes the location value to user code.
		if (_locManager == null) {
			_locManager = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
		}

		// exceptions will be thrown if provider is not permitted.
		try {
			// An exception here leaves the flag at its earlier value, which is false on the first
			// call.
			_gps_enabled = _locManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			_network_enabled = _locManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}

		// don't start listeners if no provider is enabled
		if (!_gps_enabled && !_network_enabled)
			return false;

		if (_gps_enabled)
			_locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,
					0, locationListenerGps);
		if (_network_enabled)
			_locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					0, 0, locationListenerNetwork);
		_timer = new Timer();
		// 20000 ms is the 20-second wait before falling back to last-known locations.
		_timer.schedule(_lastLocationTask = new GetLastLocation(), 20000);
		return true;
	}

	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			// Cancelling the timer and removing both listeners stops the other provider or
			// GetLastLocation from delivering a second result; once GetLastLocation has started,
			// its result is the one delivered.
			_timer.cancel();
			if (!_lastLocationTask.cancel())
				return;
			_locationResult.gotLocation(location);
			_locManager.removeUpdates(this);
			_locManager.removeUpdates(locationListenerNetwork);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	LocationListener locationListenerNetwork = new LocationListener() {
		// Mirrors the GPS listener, with the providers swapped.
		public void onLocationChanged(Location location) {
			_timer.cancel();
			if (!_lastLocationTask.cancel())
				return;
			_locationResult.gotLocation(location);
			_locManager.removeUpdates(this);
			_locManager.removeUpdates(locationListenerGps);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	class GetLastLocation extends TimerTask {
		@Override
		public void run() {
			// Stops live updates first, so the fallback result stands alone.
			_locManager.removeUpdates(locationListenerGps);
			_locManager.removeUpdates(locationListenerNetwork);

			Location net_loc = null, gps_loc = null;
			if (_gps_enabled)
				gps_loc = _locManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (_network_enabled)
				net_loc = _locManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			// if there are both values use the latest one
			if (gps_loc != null && net_loc != null) {
				// getTime is the fix time in milliseconds. The newer fix wins, and a tie goes to
				// the network fix.
				if (gps_loc.getTime() > net_loc.getTime())
					_locationResult.gotLocation(gps_loc);
				else
					_locationResult.gotLocation(net_loc);
				return;
			}

			if (gps_loc != null) {
				_locationResult.gotLocation(gps_loc);
				return;
			}
			if (net_loc != null) {
				_locationResult.gotLocation(net_loc);
				return;
			}
			// Reached when neither enabled provider has a last-known location, so callers must
			// handle a null location.
			_locationResult.gotLocation(null);
		}
	}

	public static interface LocationResult {
		public void gotLocation(Location location);
	}
}
