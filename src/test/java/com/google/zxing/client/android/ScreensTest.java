/*
 * Tests the screens that main menu rows open: events, the log, merchants, preferences and the
 * advertise form. It also tests how the application keeps the device's location. Most tests start
 * from start(), which stores the phone number and the position, then open a row by index and wait
 * for the list's loading dialog to close. Some tests replace the server with holdCalls to send
 * empty answers, or stop it so that calls fail.
 */
package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tellazo.qrrewards.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ScreensTest extends AppTest {

	@Test
	public void eventsListTodaysEventsAndOpensOne() {
		EventsActivity events = openRow(start(), 3, EventsActivity.class);
		assertEquals("3 events", text(events, R.id.info));
		ListView list = events.getListView();
		// A null convertView makes the adapter build a fresh row; start times are shown in 12-hour
		// form.
		assertEquals("9:00 AM", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.time)).getText().toString());

		click(events, 0);
		EventActivity event = follow(events, EventActivity.class);
		assertEquals("Latte Art Morning", text(event, R.id.title));
		assertEquals("11:00 AM", text(event, R.id.time_end));
		// Under a mile, Merchant.getDistance rounds meters times 1.0936133 to whole yards; for
		// example, 200 m would give 218.7, shown as 219.
		assertEquals("219 yards", text(event, R.id.info_left));
	}

	/** A check-in at the merchant, through the check-in screen */
	static void checkIn(String merchantId) {
		// The check-in screen is built directly, without the scanner, and the test waits for its
		// message so that the visit is recorded before the log is read.
		CheckinActivity checkin = Robolectric.buildActivity(CheckinActivity.class, new Intent().putExtra("merchantId", merchantId)).setup().get();
		waitFor(() -> !ScanTest.text(checkin).isEmpty());
	}

	@Test
	public void logListsThePhonesCheckinsNewestFirst() {
		StartActivity start = start();
		// Checking in at two merchants in order means the newest-first log puts the second
		// check-in in row 0.
		checkIn("101");
		checkIn("102");
		LogActivity log = openRow(start, 4, LogActivity.class);
		assertEquals("2 entries", text(log, R.id.info));
		ListView list = log.getListView();
		assertEquals("Checked in at Midtown Books", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.action)).getText().toString());
	}

	@Test
	public void emptyAnswersLeaveTheListsEmpty() throws Exception {
		// With the latch already released, every call gets status 200 and no body, since a length
		// of -1 means an empty response. The lists must then show zero, not fail.
		holdCalls("");
		release.countDown();
		StartActivity start = start();
		// The header wording differs by screen: the rewards list has no distance limit, while the
		// merchants list is limited to 25 miles.
		assertEquals("0 merchants within any distance", text(openRow(start, 0, MerchantsCouponsActivity.class), R.id.info));
		assertEquals("0 merchants within 25 miles", text(openRow(start, 2, MerchantsActivity.class), R.id.info));
		assertEquals("0 events", text(openRow(start, 3, EventsActivity.class), R.id.info));
		assertEquals("0 entries", text(openRow(start, 4, LogActivity.class), R.id.info));
	}

	@Test
	public void failedCallsAlertOrCloseTheScreen() {
		StartActivity start = start();
		MerchantsActivity merchants = openRow(start, 2, MerchantsActivity.class);
		// Stopping the server after the list has loaded makes the next call fail with a refused
		// connection.
		server.stop();
		click(merchants, 0);
		// The merchant screen finishes itself when its call fails.
		assertTrue(follow(merchants, MerchantActivity.class).isFinishing());

		shadowOf(start.getListView()).performItemClick(3);
		EventsActivity events = follow(start, EventsActivity.class);
		// The events screen falls back to zero events and shows an alert with the connection
		// error's text.
		waitFor(() -> text(events, R.id.info).equals("0 events"));
		assertTrue(message().contains("Connection refused"));
	}

	@Test
	public void preferencesAreWhatTheServerCallsSend() {
		StartActivity start = start();
		shadowOf(start.getListView()).performItemClick(5);
		PreferencesActivity preferences = follow(start, PreferencesActivity.class);
		((EditTextPreference) preferences.findPreference("preferences_name")).setText("Bo Chan");
		((EditTextPreference) preferences.findPreference("preferences_phone_number")).setText("5550001111");
		((EditTextPreference) preferences.findPreference("preferences_email_address")).setText("bo@example.com");
		// EditTextPreference.setText writes to the default shared preferences, which is where
		// getPhoneNumber reads from.
		assertEquals("5550001111", app.getPhoneNumber());

		// The server stores the subscriber under the phone number, so the record is looked up by
		// the new number.
		app.syncUserData();
		assertEquals("Bo Chan", server.subscriber("5550001111").get("name"));
		assertEquals("bo@example.com", server.subscriber("5550001111").get("email"));
	}

	/** The advertise form sent with this company and contact, phone and e-mail as prefilled */
	AdvertiseActivity advertise(String company, String contact) {
		StartActivity start = start();
		shadowOf(start.getListView()).performItemClick(7);
		AdvertiseActivity form = follow(start, AdvertiseActivity.class);
		((EditText) form.findViewById(R.id.company)).setText(company);
		((EditText) form.findViewById(R.id.contact)).setText(contact);
		// The button checks the fields in order and alerts on the first one that fails.
		form.findViewById(R.id.button).performClick();
		return form;
	}

	@Test
	public void advertiseFormChecksEachField() {
		// Field order: company, full contact name, a 10-digit phone number, then the e-mail
		// address.
		AdvertiseActivity form = advertise("", "Ann Lee");
		assertEquals("Please enter a valid company name", message());
		((EditText) form.findViewById(R.id.company)).setText("Acme");
		((EditText) form.findViewById(R.id.contact)).setText("Al");
		form.findViewById(R.id.button).performClick();
		assertEquals("Please enter your full name", message());
		((EditText) form.findViewById(R.id.contact)).setText("Ann Lee");
		((EditText) form.findViewById(R.id.phone)).setText("555123");
		form.findViewById(R.id.button).performClick();
		// Six digits are refused.
		assertEquals("Please enter a valid 10-digit phone number", message());
		((EditText) form.findViewById(R.id.phone)).setText(PHONE);
		((EditText) form.findViewById(R.id.email)).setText("ann@");
		// An address with nothing after the @ is refused.
		form.findViewById(R.id.button).performClick();
		assertEquals("Please enter a correct e-mail address", message());
	}

	@Test
	public void advertiseSendsTheLeadByMail() {
		// The stored e-mail and start()'s phone number prefill the form, which is why only company
		// and contact are typed.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preferences_email_address", "ann@example.com").commit();
		AdvertiseActivity form = advertise("Acme", "Ann Lee");
		assertEquals(PHONE, ((EditText) form.findViewById(R.id.phone)).getText().toString());
		assertTrue(toastText().startsWith("Thank you"));
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("leads@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Acme wants to advertise on QR Rewards", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mail body includes the e-mail address taken from the form.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("E-mail: ann@example.com\n"));
		assertTrue(form.isFinishing());
	}

	@Test
	public void locationIsKeptWhileAScreenListens() {
		// The controller is kept so the screen can be paused later.
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
		moveTo(LAT, LON);
		assertEquals(LAT, app.getLatitude(), 0);
		assertEquals(LON, app.getLongitude(), 0);
		assertEquals(12, app.getAccuracy(), 0);
		assertEquals("gps", app.getProvider());
		// The latitude is also saved as a String in the "QrPrefs" preferences.
		assertEquals(LAT + "", app.getSharedPreferences("QrPrefs", Context.MODE_PRIVATE).getString("latitude", null));

		// Once the only screen listening is paused, a new fix does not reach the application, so
		// the stored latitude stays at LAT.
		controller.pause();
		moveTo(41, -74);
		assertEquals(LAT, app.getLatitude(), 0);
	}
}
