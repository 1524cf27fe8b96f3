package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.tellazo.qrrewards.R;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rewardsapi.RewardsApiServer;

/**
 * Runs the app under Robolectric against the API stand-in, which each test starts afresh on the
 * port that api_demo_url names.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	static final String PHONE = "5551234567";
	/** The spot the stand-in's merchants are around */
	static final double LAT = 40.7580, LON = -73.9855;

	RewardsApiServer server;
	MyApp app;
	HttpServer held;
	/** Lets the server of holdCalls answer */
	final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void startServer() {
		server = new RewardsApiServer(8642, new File("stubs/api/data"));
		server.start();
		app = (MyApp) RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop();
		release.countDown();
		if (held != null) {
			held.stop(0);
		}
	}

	/** Puts a server in the stand-in's place that answers each call with the body once released, or after 10 s */
	void holdCalls(String body) throws IOException {
		server.stop();
		held = HttpServer.create(new InetSocketAddress("localhost", 8642), 0);
		held.createContext("/", exchange -> {
			try {
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			exchange.sendResponseHeaders(200, body.isEmpty() ? -1 : body.length());
			exchange.getResponseBody().write(body.getBytes());
			exchange.close();
		});
		held.start();
	}

	void setPhone(String phone) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("preferences_phone_number", phone).commit();
	}

	/** Moves the device; listeners hear it if some screen listens */
	void moveTo(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(12);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}

	/** The main menu, with the phone set and the device at the merchants' spot */
	StartActivity start() {
		setPhone(PHONE);
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		moveTo(LAT, LON);
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the background work the condition waits for is done */
	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	/** Waits for the loading dialog of a list screen to go */
	static void waitForLoading() {
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Hands the finished screen's result back to the screen that started it */
	static void returnResult(Activity caller, Activity finished) {
		assertTrue(finished.isFinishing());
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
	}

	/** Text of the latest custom toast */
	static String toastText() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	/** The loaded list screen that a main menu row opens */
	static <T extends ListActivity> T openRow(StartActivity start, int row, Class<T> type) {
		shadowOf(start.getListView()).performItemClick(row);
		T list = follow(start, type);
		waitForLoading();
		return list;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString().replace('\u00a0', ' ');
	}

	static void click(ListActivity list, int position) {
		ListView view = list.getListView();
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
	}

	/** Message of the latest alert */
	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Opens the screen that the activity started last, as Android would */
	static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
