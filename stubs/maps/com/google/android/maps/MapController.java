/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which can't be had here:
 * only the members the app calls, enough for its map screens to open and for a tap on a
 * marker to reach the app's onTap. It draws no map.
 */
package com.google.android.maps;

/** Moves and zooms its MapView */
public class MapController {

	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void setCenter(GeoPoint point) {
		map.center = point;
		map.invalidate();
	}

	public int setZoom(int zoomLevel) {
		map.zoom = Math.max(1, Math.min(21, zoomLevel));
		map.invalidate();
		return map.zoom;
	}
}
