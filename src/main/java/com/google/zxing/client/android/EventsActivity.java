/*
 * Lists events fetched from the server for the user's last saved location and opens EventActivity
 * for a tapped event. reloadEvents binds an empty adapter, starts a worker thread running
 * getEvents and shows a progress dialog. getEvents posts a form, parses the JSON into the events
 * field, then posts returnRes to the UI thread. returnRes copies the events into the adapter,
 * writes the count and dismisses the dialog. The events field is shared by both threads and is
 * replaced inside getEvents, so the adapter's backing list and events are separate lists holding
 * the same items in the same order.
 */
package com.google.zxing.client.android;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellazo.qrrewards.R;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Events feature activity
 * 
 */
public final class EventsActivity extends ListActivity implements
		AdapterView.OnItemClickListener {

	/** Stores application level setttings and utilities */
	private MyApp app;

	/**
	 * Created in reloadEvents; dismissed by returnRes and again in onDestroy.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Written by the worker thread and read on the UI thread after returnRes is posted.
	 */
	private ArrayList<Event> events = null;
	private EventAdapter adapter;
	private Runnable viewEvents;

	/**
	 * The adapter is bound before the thread starts, so the list shows empty while loading. The
	 * dialog can be created after the start because returnRes is posted to the UI thread, which is
	 * busy running this method, so the dialog field is set before returnRes can read it.
	 */
	public void reloadEvents() {

		// Initialize events list
		events = new ArrayList<Event>();

		// Assign list to adapter
		this.adapter = new EventAdapter(this, R.layout.deal_row, events);
		setListAdapter(this.adapter);

		// Run get requests in seperate thread
		this.viewEvents = new Runnable() {
			public void run() {
				getEvents();
			}
		};

		// Start thread
		Thread thread = new Thread(null, viewEvents, "MagentoBackground");
		thread.start();

		// Show progress dialog
		progressDialog = ProgressDialog.show(EventsActivity.this, "",
				getString(R.string.app_loading), true);
	}

	@Override
	protected void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Get application level settings
		app = (MyApp) getApplicationContext();

		setContentView(R.layout.main_list);
		ImageView icon = (ImageView) findViewById(R.id.icon);
		TextView title = (TextView) findViewById(R.id.title);
		icon.setImageResource(R.drawable.menu_icon_calendar);
		// The screen title is the name of the fourth entry in app.MenuItems.
		title.setText(app.MenuItems[3].getName());

		ListView eventsList = getListView();
		eventsList.setOnItemClickListener(this);

		// Events are loaded once per creation of this screen; nothing reloads them on resume.
		reloadEvents();
	}

	/** The loading dialog goes with the screen, e.g. when a rotation makes it anew */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		progressDialog.dismiss();
	}

	private Runnable returnRes = new Runnable() {

		public void run() {

			// Events are added one by one in order, so adapter positions match indexes in events
			// for onItemClick; with no events a toast is shown instead.
			if (events != null && events.size() > 0) {

				adapter.notifyDataSetChanged();
				for (int i = 0; i < events.size(); i++)
					adapter.add(events.get(i));
			} else {

				// "There are no events."
				app.CustomToast("There are no events planned for today.",
						findViewById(R.id.toast_layout_root),
						R.layout.toast_alert);

			}

			TextView info = (TextView) findViewById(R.id.info);
			// Singular only for one, e.g. 1 gives "<b>1</b> event", while 0 or 3 give "events".
			info.setText(Html.fromHtml("<b>" + events.size() + "</b> event"));
			if (events.size() != 1) {
				info.append("s");
			}

			progressDialog.dismiss();
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Runs on the worker thread, so it must not touch views; it ends by posting returnRes.
	 */
	private void getEvents() {

		// Initialize events list
		events = new ArrayList<Event>();

		// URL
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(app.getAPIURL() + "/events");

		try {
			// Adds a Basic authentication header from the app's credentials; if authenticate
			// throws, the request is sent without it.
			httppost.addHeader(new BasicScheme().authenticate(app
					.getAuthenticationCredentials(), httppost));
		} catch (AuthenticationException e1) {
			e1.printStackTrace();
		}

		try {

			// Get user geolocation coordinates
			SharedPreferences settings = getSharedPreferences("QrPrefs", MODE_PRIVATE);
			// When no location has been saved, both default to "0", so the server gets 0,0.
			String latitude = settings.getString("latitude", "0");
			String longitude = settings.getString("longitude", "0");

			// Add location and reseller parameters
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs
					.add(new BasicNameValuePair("latitude", latitude));
			nameValuePairs.add(new BasicNameValuePair("longitude", longitude));
			nameValuePairs.add(new BasicNameValuePair("resellerId",
					getString(R.string.api_reseller_id)));

			// Encode name value pairs
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Create a response handler
			ResponseHandler<String> responseHandler = new BasicResponseHandler();

			// Load response
			String responseBody = httpclient.execute(httppost, responseHandler);

			// Parse JSON response
			Gson gson = new Gson();

			// Load the JSON response in to objects
			Events objs = gson.fromJson(responseBody, Events.class);

			// Loop through array of objects; an empty answer or one without events leaves the
			// list empty
			if (objs != null && objs.getEvents() != null) {
				for (Event event : objs.getEvents()) {

					// Add json object to list
					events.add(event);
				}
			}

		} catch (ClientProtocolException e) {
			app.simpleAlertDialog(e.toString(), EventsActivity.this);
		} catch (IOException e) {
			app.simpleAlertDialog(e.toString(), EventsActivity.this);
		}
		// Reached after success and after either caught exception, so the client's connections are
		// released in both cases.
		httpclient.getConnectionManager().shutdown();

		// View updates must run on the UI thread, hence the hand-off instead of a direct call.
		runOnUiThread(returnRes);
	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int itemPos,
			long arg3) {

		// The chosen event is passed to EventActivity through the application object rather than
		// as an intent extra.
		app.setEvent(events.get(itemPos));

		Intent myIntent = new Intent(getApplicationContext(),
				EventActivity.class);
		startActivityForResult(myIntent, 0);
	}

	private class EventAdapter extends ArrayAdapter<Event> {

		private ArrayList<Event> items;

		public EventAdapter(Context context, int textViewResourceId,
				ArrayList<Event> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row view and inflates event_row only when none is supplied.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.event_row, null);
			}
			Event o = items.get(position);

			// Row colours cycle through MyApp.rowColors by position modulo their count.
			v.setBackgroundColor(getResources().getColor(
					MyApp.rowColors[position % MyApp.rowColors.length]));

			if (o != null) {

				TextView txtTime = (TextView) v.findViewById(R.id.time);
				TextView txtTitle = (TextView) v.findViewById(R.id.title);
				TextView txtMerchant = (TextView) v.findViewById(R.id.merchant);

				if (txtTime != null) {
					txtTime
							.setText(app.getTimeFromStringDateTime(o
									.getStartDate()));
				}

				if (txtTitle != null) {
					txtTitle.setText(o.getTitle());
				}

				if (txtMerchant != null) {
					// The merchant name is shown with an "@ " prefix, e.g. "@ Cafe".
					txtMerchant.setText("@ " + o.getMerchant().getName());
				}
			}

			return v;
		}
	}
}
