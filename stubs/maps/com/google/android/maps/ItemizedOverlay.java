/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which can't be had here:
 * only the members the app calls, enough for its map screens to open and for a tap on a
 * marker to reach the app's onTap. It draws no map.
 */
package com.google.android.maps;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/** An overlay of markers; a tap goes to the onTap of the nearest item */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();
	private Item focus;

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items through size and createItem */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public Item getFocus() {
		return focus;
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(point, null);
		int nearest = -1;
		long best = Long.MAX_VALUE;
		for (int i = 0; i < items.size(); i++) {
			Point p = projection.toPixels(items.get(i).getPoint(), null);
			long d = (long) (p.x - tap.x) * (p.x - tap.x) + (long) (p.y - tap.y) * (p.y - tap.y);
			if (d < best) {
				best = d;
				nearest = i;
			}
		}
		if (nearest < 0) {
			return false;
		}
		focus = items.get(nearest);
		return onTap(nearest);
	}

	/** Centres the marker's bounds on its point */
	protected static Drawable boundCenter(Drawable marker) {
		int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return marker;
	}

	/** Puts the point at the middle of the marker's bottom edge */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}
}
