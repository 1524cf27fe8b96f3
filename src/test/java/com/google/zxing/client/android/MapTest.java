/*
 * Tests the two map screens: the merchants-with-coupons map, reached from the list behind the
 * first menu row, and the plain map behind the seventh row. A tap is simulated by projecting a
 * latitude and longitude to screen pixels and sending a touch down and up at that point. The tests
 * check the overlay order, which screen a tapped marker starts and with which extras, and that the
 * options menu toggles satellite mode and renames its item.
 */
package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.tellazo.qrrewards.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

public class MapTest extends AppTest {

	@Test
	public void merchantsMapOpensTappedMerchantsCouponsAndTogglesSatellite() {
		StartActivity main = start();
		// start() has already moved the device to LAT/LON, so the list and then the map are built
		// around that spot.
		MerchantsCouponsActivity list = openRow(main, 0, MerchantsCouponsActivity.class);
		list.findViewById(R.id.mapIcon).performClick();
		MerchantsCouponsMapActivity activity = follow(list, MerchantsCouponsMapActivity.class);
		MapView map = (MapView) activity.findViewById(R.id.map);
		// The marker overlay is expected at index 0 and the current-location overlay at index 1;
		// code that looks overlays up by index depends on this order.
		assertTrue(map.getOverlays().get(0) instanceof ItemizedOverlay);
		assertTrue(map.getOverlays().get(1) instanceof MyLocationOverlay);

		// the current location opens nothing; a single rewards coupon opens it, several the list
		tap(map, LAT, LON);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Here merchantId is read as an int extra, while the scanner hands the check-in screen a
		// String extra under the same key. couponPos is the coupon's index in that merchant's
		// list.
		tap(map, 40.7598, -73.9855);
		Intent coupon = shadowOf(activity).getNextStartedActivity();
		assertEquals(CouponActivity.class.getName(), coupon.getComponent().getClassName());
		assertEquals(101, coupon.getIntExtra("merchantId", 0));
		assertEquals(1001, coupon.getIntExtra("couponId", 0));
		assertEquals(0, coupon.getIntExtra("couponPos", -1));
		// A merchant with three coupons opens the coupon list instead, headed by the merchant's
		// name.
		tap(map, 40.7652, -73.9855);
		CouponsActivity coupons = follow(activity, CouponsActivity.class);
		assertEquals("Midtown Books", ((TextView) coupons.findViewById(R.id.header)).getText().toString());
		assertEquals(3, coupons.getListAdapter().getCount());

		// The menu is built by hand, and onPrepareOptionsMenu is called again after each click, so
		// the item's title follows the current mode.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		assertEquals(activity.getString(R.string.map_view_title1), menu.findItem(Menu.FIRST).getTitle().toString());
		assertFalse(map.isSatellite());
		shadowOf(activity).clickMenuItem(Menu.FIRST);
		activity.onPrepareOptionsMenu(menu);
		assertTrue(map.isSatellite());
		assertEquals(activity.getString(R.string.map_view_title2), menu.findItem(Menu.FIRST).getTitle().toString());
		shadowOf(activity).clickMenuItem(Menu.FIRST);
		assertFalse(map.isSatellite());
	}

	@Test
	public void mapRowShowsMapCentredOnCurrentPosition() {
		StartActivity main = start();
		// Row 6, the seventh row, opens the plain map.
		shadowOf(main.getListView()).performItemClick(6);
		MapView map = (MapView) follow(main, GMapActivity.class).findViewById(R.id.map);
		// GeoPoint holds whole microdegrees, for example 40.7580 becomes 40758000, so a tolerance
		// of 1 allows for rounding.
		assertEquals(LAT * 1e6, map.getMapCenter().getLatitudeE6(), 1);
		assertEquals(LON * 1e6, map.getMapCenter().getLongitudeE6(), 1);
		assertTrue(map.getOverlays().get(0) instanceof MyLocationOverlay);
	}

	/** Touches the map where the point is on screen */
	static void tap(MapView map, double lat, double lon) {
		// The degrees are rounded to microdegrees, for example -73.9855 becomes -73985500. Passing
		// null makes toPixels return a new Point.
		Point p = map.getProjection().toPixels(new GeoPoint((int) Math.round(lat * 1e6), (int) Math.round(lon * 1e6)), null);
		long now = SystemClock.uptimeMillis();
		// Down and up share the same place and time, so the map sees a tap rather than a drag.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent event = MotionEvent.obtain(now, now, action, p.x, p.y, 0);
			map.dispatchTouchEvent(event);
			event.recycle();
		}
	}
}
