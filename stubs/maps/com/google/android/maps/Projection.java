/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which can't be had here:
 * only the members the app calls, enough for its map screens to open and for a tap on a
 * marker to reach the app's onTap. It draws no map.
 */
package com.google.android.maps;

import android.graphics.Point;

/** Turns map points into screen pixels and back, for the map's centre and zoom */
public class Projection {

	private final MapView map;

	Projection(MapView map) {
		this.map = map;
	}

	/** Microdegrees per pixel: the world is 256 pixels wide at zoom 0 */
	private double scale() {
		return 360000000.0 / (256 << map.zoom);
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		out.x = map.getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - map.center.getLongitudeE6()) / scale());
		out.y = map.getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - map.center.getLatitudeE6()) / scale());
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		return new GeoPoint(map.center.getLatitudeE6() - (int) Math.round((y - map.getHeight() / 2) * scale()),
				map.center.getLongitudeE6() + (int) Math.round((x - map.getWidth() / 2) * scale()));
	}
}
