/*
 * Shows a map centred on the position MyApp last recorded, with built-in zoom controls and an
 * overlay for the device's own location.
 */
package com.google.zxing.client.android;

import android.os.Bundle;
import android.view.Window;

import com.tellazo.qrrewards.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

/**
 * Map centred on the current location, with the position overlay.
 */
public class GMapActivity extends MapActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Its latitude and longitude stay 0 until its listener receives a fix.
		MyApp app = (MyApp) getApplicationContext();

		setContentView(R.layout.map_layout);

		MapView map = (MapView) findViewById(R.id.map);
		// GeoPoint takes integer microdegrees
		map.getController().setCenter(new GeoPoint((int) (app.getLatitude() * 1000000.0), (int) (app.getLongitude() * 1000000.0)));
		map.getController().setZoom(16);
		map.setBuiltInZoomControls(true);
		map.getOverlays().add(new MyLocationOverlay(this, map));
	}

	@Override
	protected boolean isRouteDisplayed() {
		// No route is shown on this map.
		return false;
	}
}
