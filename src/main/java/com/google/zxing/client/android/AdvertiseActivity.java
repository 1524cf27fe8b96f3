/*
 * Collects an advertising enquiry (company, contact name, phone, e-mail) and hands it to the
 * application object for mailing. onCreate builds the screen, pre-fills phone and e-mail from
 * MyApp and wires the submit button. The submit listener validates the fields in order, then shows
 * a toast, composes a plain-text message, sends it, vibrates briefly and closes the activity.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellazo.qrrewards.R;

public final class AdvertiseActivity extends Activity {

	private MyApp app;
	
	private EditText company, contact, phone, email;

	/**
	 * Checks run top to bottom and stop at the first failure, which shows an alert and leaves the
	 * screen open. Lengths count characters, not digits, so "555-1234" (8 characters) is rejected
	 * while "555-123-4567" passes.
	 */
	private final View.OnClickListener submitListener = new View.OnClickListener() {
		public void onClick(View v) {
			
			// check data
			if (company.getText().toString().length() < 1) {
				app.simpleAlertDialog("Please enter a valid company name", v.getContext());
			} else if (contact.getText().toString().length() < 3) {
				app.simpleAlertDialog("Please enter your full name", v.getContext());
			} else if (phone.getText().toString().length() < 10) {
				app.simpleAlertDialog("Please enter a valid 10-digit phone number", v.getContext());
			} else if (!app.isEmailValid(email.getText().toString())) {
				app.simpleAlertDialog("Please enter a correct e-mail address", v.getContext());
			} else {			
				// show 'Thank you' toast window
				app.CustomToast("Thank you for your interest in advertising with us. Someone will be in touch with you shortly.",
						findViewById(R.id.toast_layout_root), R.layout.toast_ok);
	
				// The body lists the four fields one per line, then a blank line and a footer
				// naming the app and the version reported by MyApp.
				String message = "";
				String subject = company.getText().toString() + " wants to advertise on " + getString(R.string.app_name);
		
				message += "Company Name: " + company.getText().toString() + "\n";
				message += "Contact Name: " + contact.getText().toString() + "\n";
				message += "Phone: " + phone.getText().toString() + "\n";		
				message += "E-mail: " + email.getText().toString() + "\n";
				
				message += "\n";
				message += "Sent automatically from " + getString(R.string.app_name) + " Android App (version: " + app.getAppVersion() + ")";
				
				// The recipient comes from the lead_email_to string resource; the thank-you toast
				// is already showing before the mail is handed over.
				app.sendMail(getText(R.string.lead_email_to).toString(), subject, message);
	
				// short vibration to let the user know that we are processing their request
				Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				vibrator.vibrate(50);

				// close this activity
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		app = (MyApp) getApplicationContext();
		
		setContentView(R.layout.advertise);

		ImageView _icon = (ImageView) findViewById(R.id.icon);
		TextView _title = (TextView) findViewById(R.id.title);

		_icon.setImageResource(R.drawable.dollarbag_icon);
		// The screen title is the name of MyApp's menu entry at index 7.
		_title.setText(app.MenuItems[7].getName());
		
		company = (EditText) findViewById(R.id.company);
		contact = (EditText) findViewById(R.id.contact);
		phone = (EditText) findViewById(R.id.phone);
		email = (EditText) findViewById(R.id.email);
		Button button = (Button) findViewById(R.id.button);
		
		// Pre-filling from MyApp lets the user submit without retyping details the app already
		// holds.
		phone.setText(app.getPhoneNumber());
		email.setText(app.getEmailAddress());
		
		button.setOnClickListener(submitListener);
	}
}
