/*
 * Shows one merchant's details (logo, brand, address, phone, website, description and photo)
 * looked up from the merchant id passed as an intent extra, and offers dial, browse and map
 * actions. onCreate loads the merchant through app.getMerchantDetails and closes the screen when
 * none is returned. prepareMerchant then fills the views and stores the phone, website and address
 * strings that callNumber, goToWebsite and mapAddress later turn into intents. This screen starts
 * app location listening in onResume and stops it in onPause.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.tellazo.qrrewards.R;

/**
 * Merchant activity
 * 
 */
public class MerchantActivity extends Activity {

	/** Stores application level setttings and utilities */
	MyApp app;

	/** Merchant ID supplied from bundle extra */
	private int merchantId;

	/** Entire merchant this is loaded from merchant ID */
	private Merchant merchant;

	/** Data used by the call, website and map click handlers */
	private String phoneNumberToCall;

	/**
	 * Set only when the website view exists and the merchant has a website, and likewise for the
	 * address view.
	 */
	private String websiteToVisit;
	private String addressToMap;

	// Logo image control
	ImageView logoImage;
	Bitmap logoBitmap;

	// Photo image control
	ImageView photoImage;

	private Runnable getMerchantBg;

	private ProgressDialog progressDialog = null;

	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Get application level settings
		app = (MyApp) getApplicationContext();

		setTitle("Merchant Details");

		Bundle extras = getIntent().getExtras();
		if (extras != null) {

			// Without extras, or without this key, merchantId stays 0, and that 0 is what gets
			// looked up.
			merchantId = extras.getInt("merchantId");
		}

		// Get entire merchant object from passed merchant ID; none when the call fails
		merchant = app.getMerchantDetails(merchantId);
		if (merchant == null) {
			// Finishing and returning before setContentView means prepareMerchant never runs with
			// a null merchant.
			finish();
			return;
		}

		setContentView(R.layout.merchant_details);
		logoImage = (ImageView) findViewById(R.id.logoImage);
		photoImage = (ImageView) findViewById(R.id.photoImage);

		prepareMerchant();
	}

	@Override
	protected void onResume() {

		super.onResume();

		// Start listening for GPS position updates
		if (!app.isAppListeningForLocationChanges()) {
			app.listenForLocationChanges();
		}
	}

	@Override
	protected void onPause() {

		super.onPause();

		// Stop listening for GPS position changes
		if (app.isAppListeningForLocationChanges()) {
			app.stopListeningForLocationChanges();
		}
	}

	private void prepareMerchant() {

		TextView header = (TextView) findViewById(R.id.header);
		TextView address = (TextView) findViewById(R.id.address);
		TextView phone = (TextView) findViewById(R.id.phone);
		TextView website = (TextView) findViewById(R.id.website);

		TextView infoLeft = (TextView) findViewById(R.id.info_left);
		TextView infoRight = (TextView) findViewById(R.id.info_right);
		TextView title = (TextView) findViewById(R.id.title);
		TextView expires = (TextView) findViewById(R.id.expires);

		TextView description = (TextView) findViewById(R.id.description);

		if (logoImage != null) {

			// The logo value is attached as the view's tag before the view goes to
			// DownloadImagesTask; a merchant without a logo hides the view.
			if (merchant.getLogo() != null) {

				// Load logo image
				logoImage.setScaleType(ScaleType.FIT_XY);
				logoImage.setTag(merchant.getLogo());
				new DownloadImagesTask().execute(logoImage);
			} else {
				logoImage.setVisibility(View.GONE);
			}
		}

		if (header != null) {
			header.setText(merchant.getBrand());
		}

		if (address != null) {
			address.setText(Html.fromHtml(merchant.getAddress()
					.getTwoLineFullAddressInHTML()));

			// Single-line form for the map query, e.g. "1 Main St, Springfield, IL 62701".
			addressToMap = merchant.getAddress().getStreet() + ", "
					+ merchant.getAddress().getCity() + ", "
					+ merchant.getAddress().getState() + " "
					+ merchant.getAddress().getZip();
		}

		if (phone != null) {
			if (merchant.getPhone() != null) {
				phoneNumberToCall = merchant.getPhone();
				// The regex removes every run of non-digits, so "(555) 123-4567" becomes
				// "5551234567"; the visible text keeps the original formatting.
				phoneNumberToCall = phoneNumberToCall.replaceAll("\\D+", "");
				phone.setText(merchant.getPhone());
			} else {
				phone.setVisibility(View.GONE);
			}
		}

		if (website != null) {
			if (merchant.getWebsite() != null) {
				website.setText(merchant.getWebsite());
				websiteToVisit = merchant.getWebsite();
			} else {
				website.setVisibility(View.GONE);
			}
		}

		// Description
		if (description != null) {
			// Only descriptions longer than one character are shown; empty or one-character text
			// gets the fallback line.
			if (merchant.getDescription().length() > 1) {
				description.setText(Html.fromHtml("<b>About "
						+ merchant.getBrand() + "</b><br><br>"
						+ merchant.getDescription()));
			} else {
				description.setText("No description available.");
			}
		}

		if (photoImage != null) {

			if (merchant.getPhoto() != null) {

				// Load photo image
				photoImage.setScaleType(ScaleType.FIT_XY);
				photoImage.setTag(merchant.getPhoto());
				new DownloadImagesTask().execute(photoImage);
			} else {
				photoImage.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Each handler takes a single View, the signature Android needs for click handlers named in a
	 * layout, and uses a value stored by prepareMerchant.
	 */
	public void callNumber(View view) {
		// ACTION_DIAL opens the dialer with the number filled in; the user still has to place the
		// call.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri
				.parse("tel:" + phoneNumberToCall));
		startActivity(intent);
	}

	public void goToWebsite(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(websiteToVisit));
		startActivity(intent);
	}

	public void mapAddress(View view) {
		// The "geo:0,0?q=" form asks a maps app to search for the address; Uri.encode escapes its
		// spaces and commas.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("geo:0,0?q=" + Uri.encode(addressToMap)));
		startActivity(intent);
	}
}
