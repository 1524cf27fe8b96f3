/*
 * Performs one check-in at a merchant and shows the outcome. onCreate reads merchantId from the
 * intent, starts a thread named "CheckIn" that runs checkIn, and schedules finish after 30
 * seconds. checkIn posts the merchant id, phone number and location readings from MyApp to the
 * API's /checkin endpoint with basic authentication, then parses the JSON reply on the UI thread.
 * Status ok shows a check mark and the returned count as digit images; error or any other status
 * shows a cross and hides the counter. The 30-second close runs whether or not the reply has
 * arrived.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellazo.qrrewards.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public final class CheckinActivity extends Activity {

	public String merchantId;
	private MyApp app;
	
	/**
	 * Digit views ordered from the rightmost place: index 0 receives the units digit.
	 */
	public int digitIDs[] = { R.id.digit_d, R.id.digit_c, R.id.digit_b, R.id.digit_a }; 
	/**
	 * Index n holds the image for digit n, so a character c maps to drawableDigit[c - '0'] and
	 * count is expected as decimal digits.
	 */
	public int drawableDigit[] = {
		R.drawable.c0, R.drawable.c1, R.drawable.c2, R.drawable.c3, 
		R.drawable.c4, R.drawable.c5, R.drawable.c6, R.drawable.c7,
		R.drawable.c8, R.drawable.c9
	};
	
	/**
	 * The Handler is created on the main thread in onCreate, so finish runs there 30000 ms later.
	 */
	private void timeOut() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				finish();
			}
		}, 30000);
	}
    
    /**
     * Runs on the "CheckIn" thread, as execute() blocks until the response arrives; the views are
     * set on the UI thread.
     */
    private void checkIn()
    {
	    // Create a new HttpClient and Post Header
	    HttpClient httpclient = new DefaultHttpClient();
	    HttpPost httppost = new HttpPost(app.getAPIURL() + "/checkin");
	    
	    // Basic authentication
	    Credentials creds = app.getAuthenticationCredentials();
	    try {
			// If the credentials can't be turned into an Authorization header, the error is only
			// printed and the request goes out without it.
			httppost.addHeader(new BasicScheme().authenticate(creds, httppost));
		} catch (AuthenticationException e1) {
			e1.printStackTrace();
		}
	    
	    try {
	        // Add your data
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("merchantId", merchantId));
	        nameValuePairs.add(new BasicNameValuePair("phone", app.getPhoneNumber()));
	        nameValuePairs.add(new BasicNameValuePair("latitude", String.valueOf(app.getLatitude())));
	        nameValuePairs.add(new BasicNameValuePair("longitude", String.valueOf(app.getLongitude())));
	        nameValuePairs.add(new BasicNameValuePair("accuracy", String.valueOf(app.getAccuracy())));
	        
	        // Values are sent form-encoded; the location fields are whatever MyApp last recorded,
	        // turned into text with String.valueOf.
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	        // Execute HTTP Post Request
	        ResponseHandler<String> responseHandler = new BasicResponseHandler();
			// BasicResponseHandler returns the body as a string for 2xx replies and throws for
			// other statuses, which lands in the ClientProtocolException branch.
			final String response = httpclient.execute(httppost, responseHandler);
	    	
			// response is final so this Runnable can capture it; view updates have to run on the
			// UI thread.
			runOnUiThread(new Runnable() {
			public void run() {
			try {
	    		JSONObject jObject = new JSONObject(response);
	    		
				String output = jObject.getString("message");
				
				ImageView _bigIcon = (ImageView) findViewById(R.id.imageViewIcon);
				LinearLayout _checkInCounter = (LinearLayout) findViewById(R.id.checkInCounter);
				
				if (jObject.getString("status").equals("ok")) {
					_bigIcon.setImageResource(R.drawable.big_check);
					
					// Retrieve the check-in counter and update icons (at most four digits)
					String counterText = jObject.getString("count");
					int len = counterText.length() - 1;
					
					// Walks the string from its last character backwards, at most four steps. For
					// count "1234", len is 3: '4' goes to digit_d, '3' to digit_c, '2' to digit_b,
					// '1' to digit_a. For "12345" the leading '1' is dropped, and views not
					// reached by a shorter count keep their layout image.
					for (int i = len; i >= 0 && len - i <= 3; i--) {
						ImageView _digit = (ImageView) findViewById(digitIDs[(len - i) % digitIDs.length]);
						_digit.setImageResource(drawableDigit[ counterText.charAt(i) - '0' ]);
					}
					
				} else if (jObject.getString("status").equals("error")) {
					_bigIcon.setImageResource(R.drawable.big_x);
					_checkInCounter.setVisibility(View.GONE);
				} else {
					// unexpected status from the server
					_bigIcon.setImageResource(R.drawable.big_x);
					// The server's message is replaced so an unknown status never shows the raw
					// text.
					output = "Bad response from the server";
					_checkInCounter.setVisibility(View.GONE);		// hide check-in icons
				}
				
				TextView _text = (TextView) findViewById(R.id.textViewMessage);
				_text.setText(output);
	    		
    		} catch (JSONException e) {
    			// A reply that is not JSON, or that lacks message, status or (on ok) count, ends
    			// here with an alert.
    			app.simpleAlertDialog(e.toString(), CheckinActivity.this);
    			e.printStackTrace();
    		}    		
			}
			});

	    } catch (ClientProtocolException e) {
	        app.simpleAlertDialog(e.toString(), this);
	    } catch (IOException e) {
	        app.simpleAlertDialog(e.toString(), this);
	    }
	    // Runs after success or a caught error, releasing the client's connections; the queued UI
	    // Runnable needs only the response string.
	    httpclient.getConnectionManager().shutdown();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
     
        app = (MyApp) getApplicationContext();

        setContentView(R.layout.checkin_new);
        
        // get parameters
        Bundle extras = getIntent().getExtras(); 
        if (extras !=null) {
            // Without extras merchantId stays null.
            merchantId = extras.getString("merchantId");
        }

        // do the actual check-in, off the main thread
        new Thread(null, new Runnable() {
        	public void run() {
        		checkIn();
        	}
        }, "CheckIn").start();
             
        // start a time-out timer so that we can close the window after period of time
        timeOut();
    }
}
