/*
 * Drives the merchant and coupon list screens from the main menu against the test server. Each
 * test opens a menu row, optionally changes range, sort or category through the options menu, then
 * follows clicks into merchant details, coupon lists, single coupons and the redeem screen. The
 * expected brands, counts and texts all come from the server's data files, so editing those files
 * changes what these assertions must say.
 */
package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.tellazo.qrrewards.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CouponListsTest extends AppTest {

	/**
	 * Gives the brand of each adapter row in list order, joined with a comma and a space; an empty
	 * list gives an empty string.
	 */
	static String brands(ListActivity list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			names.add(((Merchant) list.getListAdapter().getItem(i)).getBrand());
		}
		return String.join(", ", names);
	}

	/** Picks an item of the dialog that an options menu item opens, then waits for the reload */
	static void choose(Activity list, int menuItem, int item) {
		shadowOf(list).clickMenuItem(menuItem);
		// The dialog that the menu item opened is the latest alert, so this click has to follow
		// the menu click directly.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		waitForLoading();
	}

	@Test
	public void couponTypeListFollowsRangeSortAndCategory() {
		// Row 0 of the main menu; openRow returns only after the loading dialog has gone.
		MerchantsCouponsActivity list = openRow(start(), 0, MerchantsCouponsActivity.class);
		assertEquals("Bean There, Midtown Books, Harlem Slice, Valley Orchard", brands(list));
		assertEquals("4 merchants within any distance", text(list, R.id.info));

		// Item 1 of the first options dialog is the 1 mile range of rangeNames, which leaves two
		// of the four merchants.
		choose(list, Menu.FIRST, 1);
		assertEquals("2 merchants within 1 mile", text(list, R.id.info));
		choose(list, Menu.FIRST + 1, 2);
		assertEquals("Midtown Books, Bean There", brands(list));
		choose(list, Menu.FIRST + 2, 3);
		assertEquals("Midtown Books", brands(list));
	}

	@Test
	public void emptyListSaysSo() {
		MerchantsCouponsActivity list = openRow(start(), 1, MerchantsCouponsActivity.class);
		// A category choice that matches no merchant gives a zero count and the custom toast for
		// an empty list, while the range stays at any distance.
		choose(list, Menu.FIRST + 2, 2);
		assertEquals("0 merchants within any distance", text(list, R.id.info));
		assertEquals("Sorry, the list is empty.", toastText());
	}

	@Test
	public void merchantListOpensDetails() {
		MerchantsActivity list = openRow(start(), 2, MerchantsActivity.class);
		// This screen starts at the 25 mile range; item 0 of the range dialog, any distance,
		// brings in a sixth merchant.
		assertEquals("5 merchants within 25 miles", text(list, R.id.info));
		choose(list, Menu.FIRST, 0);
		assertEquals("Bean There, Midtown Books, Chelsea Fitness, Harlem Slice, Harbor Spa, Valley Orchard", brands(list));

		click(list, 1);
		MerchantActivity details = follow(list, MerchantActivity.class);
		assertEquals("Midtown Books", text(details, R.id.header));
		assertEquals("250 W 57th St #3\nNew York, NY 10019", text(details, R.id.address));
		ImageView logo = (ImageView) details.findViewById(R.id.logoImage);
		// The logo arrives through a background download, so the test polls until a bitmap
		// drawable is set.
		waitFor(() -> logo.getDrawable() instanceof BitmapDrawable);
		details.findViewById(R.id.phone).performClick();
		Intent dial = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:2125550102", dial.getData().toString());
		details.findViewById(R.id.address).performClick();
		// Tapping the address starts an intent whose data holds the address joined onto one line
		// as a query.
		assertEquals("0,0?q=250 W 57th St #3, New York, NY 10019", shadowOf(details).getNextStartedActivity().getData().getSchemeSpecificPart());
	}

	@Test
	public void merchantWithSeveralCouponsOpensItsListWithLockedCoupons() {
		MerchantsCouponsActivity list = openRow(start(), 0, MerchantsCouponsActivity.class);
		click(list, 0);
		// A merchant with one coupon opens that coupon directly by its id, skipping the coupon
		// list.
		assertEquals(1001, shadowOf(list).getNextStartedActivity().getIntExtra("couponId", 0));

		click(list, 1);
		CouponsActivity coupons = follow(list, CouponsActivity.class);
		assertEquals("3 coupons", text(coupons, R.id.info_right));
		assertEquals(3, coupons.getListAdapter().getCount());
		// a row without a count, recycled for a coupon with one, shows the count
		ListView rows = coupons.getListView();
		View row = rows.getAdapter().getView(0, rows.getAdapter().getView(2, null, rows), rows);
		assertEquals(View.VISIBLE, row.findViewById(R.id.coupons).getVisibility());
		click(coupons, 0);
		CouponActivity coupon = follow(coupons, CouponActivity.class);
		// For a locked coupon the redeem button is hidden and the check-ins still needed are shown
		// instead.
		assertEquals(View.GONE, coupon.findViewById(R.id.button).getVisibility());
		assertEquals(View.VISIBLE, coupon.findViewById(R.id.locked_coupon_view).getVisibility());
		assertEquals("1 check-in to unlock", text(coupon, R.id.locked_text));
	}

	/** The single coupon of the nearest merchant in the exclusive row, unlocked */
	CouponActivity exclusiveCoupon() {
		MerchantsCouponsActivity list = openRow(start(), 1, MerchantsCouponsActivity.class);
		click(list, 0);
		return follow(list, CouponActivity.class);
	}

	/** Confirms on the redeem screen that the activity opened, and hands its answer back */
	static void redeem(Activity from) {
		RedeemActivity redeem = follow(from, RedeemActivity.class);
		redeem.findViewById(R.id.button_redeem).performClick();
		// returnResult asserts the redeem screen is finishing before handing its result back.
		returnResult(from, redeem);
	}

	@Test
	public void redeemShowsTheCouponsCode() {
		CouponActivity coupon = exclusiveCoupon();
		coupon.findViewById(R.id.button).performClick();
		redeem(coupon);
		CouponShowActivity show = follow(coupon, CouponShowActivity.class);
		assertEquals("SAVE10", text(show, R.id.code));
	}

	@Test
	public void refusedRedeemShowsTheReason() {
		MerchantsCouponsActivity list = openRow(start(), 0, MerchantsCouponsActivity.class);
		click(list, 1);
		CouponsActivity coupons = follow(list, CouponsActivity.class);
		click(coupons, 1);
		CouponActivity coupon = follow(coupons, CouponActivity.class);
		coupon.findViewById(R.id.button).performClick();
		redeem(coupon);
		// The server refuses this coupon, so only the toast appears and no code screen is started.
		assertEquals("Sorry, no coupons left", toastText());
		assertEquals(null, shadowOf(coupon).getNextStartedActivity());
	}

	@Test
	public void pictureCouponShowsPictureAndStampsItRedeemed() {
		CouponActivity coupon = exclusiveCoupon();
		coupon.findViewById(R.id.couponImage).performClick();
		PictureCouponViewActivity picture = follow(coupon, PictureCouponViewActivity.class);
		assertNotNull(((ImageView) picture.findViewById(R.id.image)).getDrawable());
		// The picture screen asks for landscape orientation.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, picture.getRequestedOrientation());

		picture.findViewById(R.id.button).performClick();
		redeem(picture);
		// After a confirmed redeem the stamp becomes visible and the redeem button is hidden.
		assertEquals(View.VISIBLE, picture.findViewById(R.id.stamp).getVisibility());
		assertEquals(View.GONE, picture.findViewById(R.id.button).getVisibility());
		assertEquals("Coupon redeemed", toastText());
	}
}
