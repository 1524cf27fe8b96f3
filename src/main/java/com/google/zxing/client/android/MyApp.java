/*
 * Holds what every screen shares: the menus, the server calls, the user's preferences and the
 * device position. onCreate builds the main menu, category and sort rows, which are used by index,
 * so their order is part of the contract. Each server call goes through post, which adds Basic
 * authentication and returns the body or null, and Gson turns that body into Merchant objects. The
 * location listener writes the latest fix into fields that positionPairs sends with every merchant
 * call, so calls made before the first fix send 0.0 for both coordinates. The dialog, toast, mail
 * and date helpers are small utilities used by the screens.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tellazo.qrrewards.R;
import com.google.gson.Gson;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Application level settings and utilities shared by all activities: the menus, the server
 * calls, the user's preferences and the current location.
 */
public class MyApp extends Application {

	/** false: the API is api_demo_url, the stand-in server on this machine */
	public static boolean isProduction = false;

	/** Range dialog choices in miles; index 0 means any distance. */
	public static int[] rangeValues = { 0, 1, 5, 10, 25 };
	/**
	 * Labels for rangeValues, index for index; both arrays must keep the same length and order.
	 */
	public String[] rangeNames = { "any distance", "1 mile", "5 miles", "10 miles", "25 miles" };

	/** Alternating list row colours */
	public static int[] rowColors = { R.color.row1, R.color.row2 };

	/** Main menu rows, in the order of StartActivity.onListItemClick */
	public CategoryItem[] MenuItems;
	/** Indexed by category id; 0 stands for all categories */
	public CategoryItem[] CategoryItems;
	/** Sort dialog rows, in the order of sortBy(int) */
	public CategoryItem[] SortItems, SortItems2;

	/**
	 * Searched by getMerchantById.
	 */
	public ArrayList<Merchant> merchants = new ArrayList<Merchant>();
	/**
	 * The merchant and event most recently set; each caller that shares this application object
	 * sees the same one.
	 */
	private Merchant merchant;
	private Event event;

	/**
	 * The last fix from locationListener; these are zero until the first update arrives.
	 */
	private double latitude, longitude;
	private float accuracy;
	private String provider;
	/**
	 * Follows the calls to listen and stop, not whether any provider actually delivered a fix.
	 */
	private boolean listening = false;

	@Override
	public void onCreate() {
		super.onCreate();

		MenuItems = new CategoryItem[] {
			new CategoryItem("Rewards", "Coupons that reward your visits", R.drawable.menu_icon_rewards),
			new CategoryItem("Exclusive", "Deals found only here", R.drawable.menu_icon_exclusive),
			new CategoryItem("Merchants", "All merchants near you", R.drawable.menu_icon_local),
			new CategoryItem("Events", "What happens today", R.drawable.menu_icon_calendar),
			new CategoryItem("My Log", "Your check-ins and redemptions", R.drawable.menu_icon_log),
			new CategoryItem("Settings", "Name, phone number and e-mail", R.drawable.menu_icon_settings),
			new CategoryItem("Map", "Where you are", R.drawable.menu_icon_current),
			new CategoryItem("Advertise", "Advertise with us", R.drawable.menu_icon_advertise),
			new CategoryItem("Help", "How it works", R.drawable.menu_icon_help),
			new CategoryItem("About", "About this app", R.drawable.menu_icon_about) };

		String[] categories = { "All categories", "Food & Drink", "Shopping", "Beauty & Health",
				"Entertainment", "Services", "Automotive", "Travel", "Home & Garden", "Sports", "Other" };
		// Must have the same length as categories: the loop reads icons[i] for every category, so
		// a shorter array throws ArrayIndexOutOfBoundsException.
		int[] icons = { R.drawable.cat_icon_id_0, R.drawable.cat_icon_id_1, R.drawable.cat_icon_id_2,
				R.drawable.cat_icon_id_3, R.drawable.cat_icon_id_4, R.drawable.cat_icon_id_5,
				R.drawable.cat_icon_id_6, R.drawable.cat_icon_id_7, R.drawable.cat_icon_id_8,
				R.drawable.cat_icon_id_9, R.drawable.cat_icon_id_10 };
		CategoryItems = new CategoryItem[categories.length];
		for (int i = 0; i < categories.length; i++) {
			// Position i holds category id i, which getCategoryIcon relies on.
			CategoryItems[i] = new CategoryItem(categories[i], "", icons[i]);
		}

		SortItems = new CategoryItem[] {
			new CategoryItem(getString(R.string.coupon_menu_nearby), "", R.drawable.icon_compass),
			new CategoryItem(getString(R.string.coupon_menu_new), "", R.drawable.icon_new),
			new CategoryItem(getString(R.string.coupon_menu_expiring), "", R.drawable.icon_expiring),
			new CategoryItem(getString(R.string.coupon_menu_category), "", R.drawable.icon_category) };
		// Both fields point to the same array, so a change to an element made through one is seen
		// through the other.
		SortItems2 = SortItems;
	}

	/**
	 * Gives the menu names in menu order, for places that need plain strings.
	 */
	public String[] getTextMenuItems() {
		String[] names = new String[MenuItems.length];
		for (int i = 0; i < MenuItems.length; i++) {
			names[i] = MenuItems[i].getName();
		}
		return names;
	}

	public int getCategoryIcon(int categoryId) {
		// An id outside 0 to 10 throws ArrayIndexOutOfBoundsException; id 0 gives the all
		// categories icon.
		return CategoryItems[categoryId].getIcon();
	}

	public String getAPIURL() {
		// Every server call appends its path, such as /merchants, to this base.
		return getString(isProduction ? R.string.api_main_url : R.string.api_demo_url);
	}

	public Credentials getAuthenticationCredentials() {
		return new UsernamePasswordCredentials(getString(R.string.api_login), getString(R.string.api_pass));
	}

	public Merchant getMerchant() {
		return merchant;
	}

	public void setMerchant(Merchant merchant) {
		this.merchant = merchant;
	}

	/**
	 * Linear search where the first match wins; it returns null when no merchant has the id, so
	 * callers must check.
	 */
	public Merchant getMerchantById(int id) {
		for (Merchant m : merchants) {
			if (m.getId() == id) {
				return m;
			}
		}
		return null;
	}

	public Event getEvent() {
		return event;
	}

	public void setEvent(Event event) {
		this.event = event;
	}

	/** Wraps the /merchants answer for Gson */
	private static class MerchantList {
		/**
		 * Gson fills this field by name from the merchants key of the answer.
		 */
		ArrayList<Merchant> merchants;
	}

	/**
	 * Posts the form to the API path and returns the answer's body, or null when the call fails.
	 */
	private String post(String path, List<NameValuePair> nameValuePairs) {
		// A new client for each call, shut down in finally, so no connection outlives the request.
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(getAPIURL() + path);

		try {
			// The Basic header is built up front rather than waiting for a challenge; if building
			// it fails, the request still goes out without it.
			httppost.addHeader(new BasicScheme().authenticate(getAuthenticationCredentials(), httppost));
		} catch (AuthenticationException e1) {
			e1.printStackTrace();
		}

		try {
			// The entity constructor can throw UnsupportedEncodingException, which is an
			// IOException and is caught below.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// BasicResponseHandler throws HttpResponseException, also an IOException, for a status
			// of 300 or more, so a refused call also returns null.
			return httpclient.execute(httppost, new BasicResponseHandler());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	/** Form fields that every merchant call sends */
	private List<NameValuePair> positionPairs() {
		// A new list on each call, so callers may append their own fields to it.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("latitude", latitude + ""));
		nameValuePairs.add(new BasicNameValuePair("longitude", longitude + ""));
		nameValuePairs.add(new BasicNameValuePair("phone", getPhoneNumber()));
		return nameValuePairs;
	}

	/**
	 * Merchants that have coupons of the type (all merchants for an empty type), each with those
	 * coupons; meters 0 means any distance. An empty list when the call fails or the answer holds
	 * no list.
	 */
	public ArrayList<Merchant> getMerchants(String type, String sortBy, int categoryId, int meters) {
		// Starts from latitude, longitude and phone, then adds the filters.
		List<NameValuePair> nameValuePairs = positionPairs();
		nameValuePairs.add(new BasicNameValuePair("type", type));
		nameValuePairs.add(new BasicNameValuePair("sort", sortBy));
		nameValuePairs.add(new BasicNameValuePair("categoryId", categoryId + ""));
		nameValuePairs.add(new BasicNameValuePair("range", meters + ""));
		nameValuePairs.add(new BasicNameValuePair("resellerId", getString(R.string.api_reseller_id)));

		// Gson returns null for a null string, so a failed post ends as an empty list rather than
		// an exception; a malformed body would still throw.
		MerchantList list = new Gson().fromJson(post("/merchants", nameValuePairs), MerchantList.class);
		return list == null || list.merchants == null ? new ArrayList<Merchant>() : list.merchants;
	}

	public ArrayList<Merchant> getMerchantsSimpleList(String sortBy, int categoryId, int meters) {
		// The empty type asks for every merchant, not only those with coupons of one type.
		return getMerchants("", sortBy, categoryId, meters);
	}

	public Merchant getMerchantDetails(int merchantId) {
		List<NameValuePair> nameValuePairs = positionPairs();
		nameValuePairs.add(new BasicNameValuePair("merchantId", merchantId + ""));

		String responseBody = post("/merchant", nameValuePairs);
		// A failed post gives null here instead of being passed to Gson.
		return responseBody == null ? null : new Gson().fromJson(responseBody, Merchant.class);
	}

	/** Sends the user's name and e-mail from the preferences for the phone number */
	public void syncUserData() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("phone", getPhoneNumber()));
		nameValuePairs.add(new BasicNameValuePair("email", getEmailAddress()));
		nameValuePairs.add(new BasicNameValuePair("name", preferences.getString("preferences_name", "")));
		// The answer is ignored, so a failed sync leaves only the stack trace that post prints.
		post("/subscriber", nameValuePairs);
	}

	public Bitmap getLivePicture(String url) {
		// Downloads on the calling thread and returns null when loading fails.
		return DownloadImagesTask.downloadBitmap(url);
	}

	public String getPhoneNumber() {
		// Empty when the user hasn't set a number, and that empty value is sent as it is.
		return PreferenceManager.getDefaultSharedPreferences(this).getString("preferences_phone_number", "");
	}

	public String getEmailAddress() {
		return PreferenceManager.getDefaultSharedPreferences(this).getString("preferences_email_address", "");
	}

	/** Keeps each new position, also in the QrPrefs preferences that EventsActivity reads */
	private final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			accuracy = location.getAccuracy();
			provider = location.getProvider();

			// Kept as strings, so a reader has to parse them back into numbers.
			getSharedPreferences("QrPrefs", MODE_PRIVATE).edit()
					.putString("latitude", latitude + "")
					.putString("longitude", longitude + "")
					.commit();
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	public void listenForLocationChanges() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Only providers enabled at this moment are registered; onProviderEnabled does nothing, so
		// a provider enabled later isn't picked up.
		for (String name : locationManager.getProviders(true)) {
			// A minimum time and distance of 0 ask for every update the provider sends.
			locationManager.requestLocationUpdates(name, 0, 0, locationListener);
		}
		listening = true;
	}

	public void stopListeningForLocationChanges() {
		((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		// removeUpdates detaches this listener from every provider at once.
		listening = false;
	}

	public boolean isAppListeningForLocationChanges() {
		return listening;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getAccuracy() {
		return accuracy;
	}

	public String getProvider() {
		return provider;
	}

	/**
	 * just display the specified text on a Dialog, with OK button; from a worker thread it is shown
	 * on the UI thread, and not once the screen is closing
	 **/
	public void simpleAlertDialog(final String message, final Context context) {
		// The context must be an Activity, or this cast throws ClassCastException.
		final Activity activity = (Activity) context;
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// A finishing screen has no usable window for a dialog, so the message is dropped.
				if (activity.isFinishing()) {
					return;
				}
				AlertDialog.Builder alertBld = new AlertDialog.Builder(context);
				alertBld.setMessage(message).setCancelable(true)
				.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id){dialog.cancel();}});
				AlertDialog alert = alertBld.create();
				alert.setTitle(R.string.app_name);
				alert.setIcon(R.drawable.alert_icon);
				alert.show();
			}
		});
	}

	/** Shows the text in the toast_alert or toast_ok layout */
	public void CustomToast(String text, View root, int layout) {
		// With a non-null root the layout is attached and root is returned, and with null the new
		// layout itself is returned; either way R.id.text is found below it.
		View view = LayoutInflater.from(this).inflate(layout, (ViewGroup) root);
		((TextView) view.findViewById(R.id.text)).setText(text);

		Toast toast = new Toast(this);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(view);
		toast.show();
	}

	/** "2027-01-31 18:30:00" gives "6:30 PM"; text that isn't such a date comes back as it is */
	public String getTimeFromStringDateTime(String dateTime) {
		try {
			// Parses the 24-hour form and formats it as 12-hour time with AM or PM in the default
			// locale; text after the seconds is ignored, and a null argument throws
			// NullPointerException.
			return new SimpleDateFormat("h:mm a").format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime));
		} catch (ParseException e) {
			return dateTime;
		}
	}

	public boolean isEmailValid(String email) {
		// A null address throws NullPointerException from matcher.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/** Opens the user's e-mail app with the message filled in */
	public void sendMail(String to, String subject, String message) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		// This type asks for e-mail apps in the chooser.
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		// Needed because this is started from the application context, not from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public String getAppVersion() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
			// Empty when the package lookup fails.
			return "";
		}
	}
}
