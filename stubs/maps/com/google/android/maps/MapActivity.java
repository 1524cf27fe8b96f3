/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), which can't be had here:
 * only the members the app calls, enough for its map screens to open and for a tap on a
 * marker to reach the app's onTap. It draws no map.
 */
package com.google.android.maps;

import android.app.Activity;

/** An activity that shows a MapView */
public abstract class MapActivity extends Activity {

	protected abstract boolean isRouteDisplayed();
}
