/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which can't be had here:
 * only the members the app calls, enough for its map screens to open and for a tap on a
 * marker to reach the app's onTap. It draws no map.
 */
package com.google.android.maps;

/** A point in integer microdegrees */
public class GeoPoint {

	private final int latitudeE6, longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
