/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which can't be had here:
 * only the members the app calls, enough for its map screens to open and for a tap on a
 * marker to reach the app's onTap. It draws no map.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/** A marker of an ItemizedOverlay */
public class OverlayItem {

	private final GeoPoint point;
	private final String title, snippet;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** The item's own marker; null uses the overlay's default */
	public Drawable getMarker(int stateBitset) {
		return null;
	}

	public static void setState(Drawable drawable, int stateBitset) {
		if (drawable != null) {
			drawable.setState(new int[] { stateBitset });
		}
	}
}
