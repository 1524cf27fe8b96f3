/*
 * Shows the details of the event held by the application object: start and end times, the hosting
 * merchant's name, address and distance, and the event's title and description. Nothing is fetched
 * here; all values are read once in onCreate from whatever event was stored before this screen
 * started, as EventsActivity does on an item click.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.Window;
import android.widget.TextView;

import com.tellazo.qrrewards.R;

/**
 * Event details activity
 * 
 */
public final class EventActivity extends Activity {

	/** Stores application level setttings and utilities */
	private MyApp app;

	@Override
	protected void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Get application level settings
		app = (MyApp) getApplicationContext();

		setContentView(R.layout.event);

		// Every view is null-checked, so the layout may omit any of them.
		TextView time_start = (TextView) findViewById(R.id.time_start);
		TextView time_end = (TextView) findViewById(R.id.time_end);
		TextView header = (TextView) findViewById(R.id.header);
		TextView address = (TextView) findViewById(R.id.address);
		TextView infoLeft = (TextView) findViewById(R.id.info_left);
		TextView title = (TextView) findViewById(R.id.title);
		TextView description = (TextView) findViewById(R.id.description);

		if (time_start != null) {
			// Start and end are stored as date-time strings and reduced to a time by
			// app.getTimeFromStringDateTime.
			time_start
					.setText(app.getTimeFromStringDateTime(app.getEvent().getStartDate()));
		}

		if (time_end != null) {
			time_end
					.setText(app.getTimeFromStringDateTime(app.getEvent().getEndDate()));
		}

		if (header != null) {
			header.setText(app.getEvent().getMerchant().getName());
		}

		if (address != null) {
			address.setText(Html.fromHtml(app.getEvent().getMerchant()
					.getAddress().getTwoLineFullAddressInHTML()));
		}

		if (infoLeft != null) {
			// Bold distance then units, e.g. "<b>2.5</b> mi".
			infoLeft.setText(Html.fromHtml("<b>"
					+ app.getEvent().getMerchant().getDistance() + "</b> "
					+ app.getEvent().getMerchant().getDistanceUnits()));
		}

		if (title != null) {
			title.setText(app.getEvent().getTitle());
		}

		if (description != null) {
			description.setText(app.getEvent().getDescription());
		}
	}
}
