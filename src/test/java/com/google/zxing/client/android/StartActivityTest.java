/*
 * Tests the main menu. It checks the ten rows and the help and about dialogs, the coupon counts
 * from the status call and how resuming fetches them again, and that the menu is shown before the
 * server answers. It also covers offline behaviour and how a phone number read from the device is
 * confirmed, declined or refused. The phone number comes either from preferences through setPhone
 * or from the telephony shadow's line-1 number.
 */
package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellazo.qrrewards.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartActivityTest extends AppTest {

	@Test
	public void mainMenuShowsTenRowsAndHelpAndAbout() {
		setPhone(PHONE);
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		ListView list = activity.getListView();
		assertEquals(10, list.getAdapter().getCount());
		// The adapter's items compare equal to plain Strings, the row names.
		assertEquals("Rewards", list.getAdapter().getItem(0));
		assertEquals("About", list.getAdapter().getItem(9));
		View row = list.getAdapter().getView(3, null, list);
		assertEquals("Events", ((TextView) row.findViewById(R.id.label)).getText().toString());
		assertEquals(R.drawable.menu_icon_calendar, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

		// Rows 8 and 9 open dialogs rather than screens.
		shadowOf(list).performItemClick(8);
		AlertDialog help = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Help", shadowOf(help).getTitle().toString());
		assertTrue(shadowOf(help).getMessage().toString().startsWith("Tap the logo"));
		shadowOf(list).performItemClick(9);
		assertEquals("QR Rewards 1.0", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void countsComeFromStatusForThePosition() {
		setPhone(PHONE);
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
		moveTo(LAT, LON);
		// back from a sub-screen, the counts are asked again for the new position
		controller.pause().resume();
		ListView list = controller.get().getListView();
		// The counts arrive from a background call, so the looper runs until the first row shows
		// 5.
		waitFor(() -> count(list, 0).equals("5"));
		String[] counts = new String[3], news = new String[3];
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			counts[i] = count(list, i);
			TextView badge = (TextView) row.findViewById(R.id.coupons_new);
			// "-" marks a hidden new-coupons badge.
			news[i] = badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "-";
		}
		assertEquals("5 3 2", String.join(" ", counts));
		assertEquals("2 1 1", String.join(" ", news));
		// The events row, and any row past the three coupon rows, hides its count.
		assertEquals(View.GONE, list.getAdapter().getView(3, null, list).findViewById(R.id.coupons).getVisibility());
	}

	static String count(ListView list, int row) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.coupons)).getText().toString();
	}

	@Test
	public void menuIsUpBeforeTheServerAnswers() throws Exception {
		holdCalls("{\"status\":\"ok\",\"rewards\":4,\"exclusive\":0,\"local\":0,\"rewardsNew\":0,\"exclusiveNew\":0,\"localNew\":0}");
		setPhone(PHONE);
		ListView list = Robolectric.buildActivity(StartActivity.class).setup().get().getListView();
		// While the held call waits, the first row shows 0.
		assertEquals("0", count(list, 0));
		release.countDown();
		waitFor(() -> count(list, 0).equals("4"));
	}

	@Test
	public void offlineWarnsAndKeepsOnlineRowsClosed() {
		// A null active network is how the app sees the device as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		StartActivity activity = start();
		assertEquals(app.getString(R.string.app_notonline), message());
		// An online-only row shows a message and starts nothing, while row 5, the preferences row,
		// still opens.
		shadowOf(activity.getListView()).performItemClick(0);
		assertEquals(app.getString(R.string.app_onlinefunction), message());
		assertNull(shadowOf(activity).getNextStartedActivity());
		shadowOf(activity.getListView()).performItemClick(5);
		assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** The main menu on a device that reports the number, with no number stored */
	StartActivity startWithDeviceNumber(String number) {
		// No number is stored here, so the device's line-1 number is the one the menu offers.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
		return Robolectric.buildActivity(StartActivity.class).setup().get();
	}

	@Test
	public void devicesNumberConfirmedIsStoredAndSynced() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preferences_name", "Ann Lee")
				.putString("preferences_email_address", "ann@example.com").commit();
		startWithDeviceNumber("(555) 987-6543");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The title shows only the digits: "(555) 987-6543" becomes "5559876543".
		assertEquals("5559876543", shadowOf(confirm).getTitle().toString());
		// Confirming the number stores it and sends the stored name and e-mail to the server under
		// that number.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("5559876543", app.getPhoneNumber());
		assertEquals("Ann Lee", server.subscriber("5559876543").get("name"));
		assertEquals("ann@example.com", server.subscriber("5559876543").get("email"));
	}

	@Test
	public void devicesNumberDeclinedOpensPreferences() {
		StartActivity activity = startWithDeviceNumber("5559876543");
		// Declining shows the no-number message, whose positive button opens preferences; the
		// stored number stays an empty String.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(app.getString(R.string.msg_no_phone_number), message());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("", app.getPhoneNumber());
	}

	@Test
	public void numberOtherThanTenDigitsIsRefused() {
		setPhone("555123");
		// The stored six-digit number and the device's eleven digits, with the leading 1 counted,
		// are both outside ten digits, so the no-number message is shown.
		startWithDeviceNumber("+1 555 987 6543");
		assertEquals(app.getString(R.string.msg_no_phone_number), message());
	}
}
