/*
 * Lists the subscriber's activity log entries, fetched from the server for the app's phone number.
 * reloadLogEvents binds an empty adapter, starts a worker thread running getLogEvents and shows a
 * progress dialog. getLogEvents posts to the log endpoint, parses the JSON into logEntries and
 * posts returnRes to the UI thread. returnRes copies the entries into the adapter, writes the
 * count and dismisses the dialog. logEntries is shared by both threads and is replaced inside
 * getLogEvents, so the adapter's backing list and logEntries are separate lists.
 */
package com.google.zxing.client.android;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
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
 * Subscriber log feature activity
 * 
 */
public final class LogActivity extends ListActivity implements
		AdapterView.OnItemClickListener {

	/** Stores application level setttings and utilities */
	private MyApp app;

	/**
	 * Created in reloadLogEvents; dismissed by returnRes and again in onDestroy.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Written by the worker thread and read on the UI thread after returnRes is posted.
	 */
	private ArrayList<LogEvent> logEntries = null;
	private LogAdapter adapter;
	private Runnable viewLogEvents;

	/**
	 * The adapter is bound before the thread starts, so the list shows empty while loading.
	 * Creating the dialog after the start works because returnRes is posted to the UI thread and
	 * cannot run until this method returns.
	 */
	public void reloadLogEvents() {

		// Initialize log entries list
		logEntries = new ArrayList<LogEvent>();

		// Assign list to adapter
		this.adapter = new LogAdapter(this, R.layout.log_event_row, logEntries);
		setListAdapter(this.adapter);

		// Run get requests in seperate thread
		this.viewLogEvents = new Runnable() {
			public void run() {
				getLogEvents();
			}
		};

		// Start thread
		Thread thread = new Thread(null, viewLogEvents, "LogEventsBackground");
		thread.start();

		// Show progress dialog
		progressDialog = ProgressDialog.show(this, "",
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
		setTitle("Log");
		icon.setImageResource(R.drawable.menu_icon_log);
		// The screen title is the name of the fifth entry in app.MenuItems.
		title.setText(app.MenuItems[4].getName());

		ListView logList = getListView();
		// Rows are not clickable; entries are only displayed.
		logList.setClickable(false);

		// The log is loaded once per creation of this screen, not on each resume.
		reloadLogEvents();
	}

	/** The loading dialog goes with the screen, e.g. when a rotation makes it anew */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		progressDialog.dismiss();
	}

	private Runnable returnRes = new Runnable() {

		public void run() {

			// Unlike the events screen, no message is shown for an empty log; the count line below
			// then reads 0 entries.
			if (logEntries != null && logEntries.size() > 0) {

				adapter.notifyDataSetChanged();
				for (int i = 0; i < logEntries.size(); i++)
					adapter.add(logEntries.get(i));
			}

			TextView info = (TextView) findViewById(R.id.info);
			// Bold count followed by a word, e.g. 1 gives "<b>1</b> entry", while 0 or 5 give
			// "entries".
			info.setText(Html.fromHtml("<b>" + logEntries.size() + "</b> "));
			if (logEntries.size() != 1) {
				info.append("entries");
			} else {
				info.append("entry");
			}

			progressDialog.dismiss();
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Runs on the worker thread, so it must not touch views; it ends by posting returnRes.
	 */
	private void getLogEvents() {

		// Initialize log entries list
		logEntries = new ArrayList<LogEvent>();

		// URL
		HttpClient httpclient = new DefaultHttpClient();
		// The subscriber is chosen by appending the app's phone number to the path, not by a form
		// field.
		HttpPost httppost = new HttpPost(app.getAPIURL() + "/subscriber/log/"
				+ app.getPhoneNumber());

		try {
			// Adds a Basic authentication header from the app's credentials; if authenticate
			// throws, the request goes out without it.
			httppost.addHeader(new BasicScheme().authenticate(app
					.getAuthenticationCredentials(), httppost));
		} catch (AuthenticationException e1) {
			e1.printStackTrace();
		}

		try {

			// Placeholder form parameter
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("dummy", "dummy"));

			// Encode name value pairs
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Create a response handler
			ResponseHandler<String> responseHandler = new BasicResponseHandler();

			// Load response
			String responseBody = httpclient.execute(httppost, responseHandler);

			// Parse JSON response
			Gson gson = new Gson();

			// Load the JSON response in to objects
			LogEvents objs = gson.fromJson(responseBody, LogEvents.class);

			// Loop through array of objects
			if (objs != null && objs.getItems() != null) {
				// An empty response or one without items leaves the list empty.
				for (LogEvent event : objs.getItems()) {

					// Add json object to list
					logEntries.add(event);
				}
			}

		} catch (ClientProtocolException e) {
			// On failure an alert with the exception text is shown; logEntries stays empty, so
			// returnRes still runs and shows 0 entries.
			app.simpleAlertDialog(e.toString(), LogActivity.this);
		} catch (IOException e) {
			app.simpleAlertDialog(e.toString(), LogActivity.this);
		}
		// Reached after success and after either caught exception, so the client's connections are
		// released in both cases.
		httpclient.getConnectionManager().shutdown();

		// View updates must happen on the UI thread, hence the hand-off.
		runOnUiThread(returnRes);
	}

	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}

	private class LogAdapter extends ArrayAdapter<LogEvent> {

		private ArrayList<LogEvent> items;

		public LogAdapter(Context context, int textViewResourceId,
				ArrayList<LogEvent> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row view and inflates log_event_row only when none is supplied.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.log_event_row, null);
			}

			// Row colours cycle through MyApp.rowColors by position modulo their count.
			v.setBackgroundColor(getResources().getColor(
					MyApp.rowColors[position % MyApp.rowColors.length]));

			LogEvent o = items.get(position);
			if (o != null) {

				TextView txtTs = (TextView) v.findViewById(R.id.ts);
				TextView txtAction = (TextView) v.findViewById(R.id.action);

				// Timestamp and action are shown as the strings the server sent, without
				// formatting.
				if (txtTs != null) {
					txtTs.setText(o.getTs());
				}

				if (txtAction != null) {
					txtAction.setText(o.getAction());
				}
			}

			return v;
		}
	}
}
