/*
 * Lets the user choose a position for an article on a Google map and writes the choice into the
 * static LAT, LON and CITY fields of CreateArticleController before closing. onCreate checks Play
 * Services and sets up the map and its listeners, then checkLocalization asks the user to turn on
 * location if both providers are off. Location fixes update _lat and _lon and center the camera
 * once, while map taps keep a single marker. On validate, the device fix is used when the
 * associate box is checked and the fix is nonzero, otherwise the marker, otherwise the position
 * stored by PersistenceManager, and the city is then reverse geocoded.
 */
package com.galtevex.aircosmos.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galtevex.aircosmos.R;
import com.galtevex.aircosmos.controllers.CreateArticleController;
import com.galtevex.aircosmos.managers.PersistenceManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MapDialog extends FragmentActivity implements View.OnClickListener,
		GoogleMap.OnMyLocationChangeListener, GoogleMap.OnMapClickListener,
		CompoundButton.OnCheckedChangeListener {

	/**
	 * Last marker placed by a map tap or by the default-position dialog; null until one is placed.
	 */
	private Marker _marker;
	private Button _btnValidate;
	private Button _btnCancel;
	private CheckBox _associate;
	private TextView _associate2;
	private View _overlay;

	private GoogleMap map;

	/**
	 * Latest device fix; a 0 in either coordinate means no fix yet, and validate then ignores it.
	 */
	private double _lat, _lon;

	/**
	 * True until the first fix has centered the camera.
	 */
	private boolean _locate;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getAttributes().windowAnimations = R.style.AudioStyle;
		// A transparent window background lets the layout appear as a dialog over the previous
		// screen.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.article_create_map);

		_btnCancel = (Button) findViewById(R.id.btn_cancel);
		_btnValidate = (Button) findViewById(R.id.btn_validate);
		_associate = (CheckBox) findViewById(R.id.btn_associate);
		_associate2 = (TextView) findViewById(R.id.btn_associate2);
		// The checked-change listener drives the overlay; the click listener added below has no
		// branch for this box in onClick.
		_associate.setOnCheckedChangeListener(this);
		_overlay = findViewById(R.id.overlay);

		_btnCancel.setOnClickListener(this);
		_btnValidate.setOnClickListener(this);
		_associate.setOnClickListener(this);
		_associate2.setOnClickListener(this);
		// Registering a listener makes the overlay clickable, so while shown it takes the taps
		// meant for the map beneath; onClick does nothing for it.
		_overlay.setOnClickListener(this);

		_locate = true;
		_lat = 0;
		_lon = 0;

		int status = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(getBaseContext());

		if (status != ConnectionResult.SUCCESS) {
			int requestCode = 10;
			// Without Play Services, map stays null and no location or tap callbacks are
			// registered, so validate can only fall back to the stored position.
			_overlay.setVisibility(View.GONE);
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this,
					requestCode);
			dialog.show();

		} else {
			// On Google Play Service API installed
			SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map);
			map = fm.getMap();

			map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			map.setMyLocationEnabled(true);

			map.setOnMyLocationChangeListener(this);
			map.setOnMapClickListener(this);
		}

		// Runs whether or not Play Services are available; the dialog's negative action checks map
		// for null.
		checkLocalization();
	}

	@Override
	public void onClick(View v) {

		if (v == _btnCancel) {
			finish();
		} else if (v == _btnValidate) {

			// The device fix wins only when the box is checked and both coordinates are nonzero;
			// for example, a checked box with _lat 45.2 and _lon 0 falls through to the marker or
			// the stored position.
			if (!_associate.isChecked() || (_lat == 0 || _lon == 0)) {

				if (_marker != null) {
					CreateArticleController.LAT = _marker.getPosition().latitude;
					CreateArticleController.LON = _marker.getPosition().longitude;
				} else {
					PersistenceManager pManager = new PersistenceManager();
					CreateArticleController.LAT = pManager.getLat(this);
					CreateArticleController.LON = pManager.getLon(this);
				}

			} else {
				CreateArticleController.LAT = _lat;
				CreateArticleController.LON = _lon;
			}

			// CITY is looked up from the position just chosen, before the activity closes.
			setCity(CreateArticleController.LAT, CreateArticleController.LON);

			finish();
		} else if(v == _associate2){
			// The text label toggles the box, which in turn fires onCheckedChanged.
			_associate.setChecked(!_associate.isChecked());
		}
	}

	/**
	 * Puts the locality of the first reverse-geocoded address into CITY; with no results or an
	 * IOException CITY keeps its earlier value, and an address without a locality stores null.
	 */
	private void setCity(double lat, double lon) {

		try {
			Geocoder gcd = new Geocoder(this, Locale.getDefault());
			List<Address> addresses = gcd.getFromLocation(lat, lon, 1);

			if (addresses.size() > 0) {
				CreateArticleController.CITY = addresses.get(0).getLocality();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onMyLocationChange(Location loc) {

		if (_locate) {
			// Getting latitude of the current location
			double latitude = loc.getLatitude();

			// Getting longitude of the current location
			double longitude = loc.getLongitude();

			// Creating a LatLng object for the current location
			LatLng latLng = new LatLng(latitude, longitude);

			// Zoom 14 on the first fix only; later fixes leave the camera alone, so the user can
			// pan freely.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));

			// set lock
			_locate = false;
		}

		// Every fix, first or later, refreshes the position that validate reads.
		_lat = loc.getLatitude();
		_lon = loc.getLongitude();

	}

	@Override
	public void onMapClick(LatLng point) {
		// Clearing first keeps at most one marker on the map, and also removes a marker set by the
		// default-position dialog.
		map.clear();
		_marker = map.addMarker(new MarkerOptions().position(point));
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The overlay is shown while the device position is in use, covering the map so taps no
		// longer move the marker.
		_overlay.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	}

	/**
	 * Checks the GPS and network providers; an exception from either check leaves that provider
	 * counted as off. Only when both are off is a dialog shown: yes opens the system location
	 * settings, and no places a marker at the center read from string resources.
	 */
	private void checkLocalization() {

		LocationManager lm = null;
		boolean gps_enabled = false, network_enabled = false;
		if (lm == null)
			lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			network_enabled = lm
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}

		if (!gps_enabled && !network_enabled) {
			// notify user
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(R.string.localization_activate);
			dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface paramDialogInterface,
						int paramInt) {
					Intent myIntent = new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(myIntent);
				}
			});
			dialog.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Without Play Services there is no map: validate takes the stored position.
					if (map == null) {
						return;
					}

					// The default center is parsed from string resources; a non-numeric value
					// throws NumberFormatException.
					double lat = Double.parseDouble(getString(R.string.map_center_lat));
					double lon = Double.parseDouble(getString(R.string.map_center_lon));
					
					LatLng point = new LatLng(lat,lon);
					_marker = map.addMarker(new MarkerOptions().position(point));
					map.moveCamera(CameraUpdateFactory
							.newLatLngZoom(point, 14));
				}
			});
			dialog.show();
		}
	}

}
