/*
 * Asks the user to confirm a coupon redemption and then performs it against the server. onCreate
 * reads the merchant, coupon and position ids from the intent and wires a redeem button and a
 * cancel button. Location listening is started in onResume and stopped in onPause, so the
 * coordinates sent with the request are fresh. redeem posts a basic-auth form to the API's /redeem
 * endpoint, parses the JSON reply and finishes with RESULT_OK. The result carries a status of
 * "redeemed" or "error" plus a message, which PictureCouponViewActivity reads. Network and parse
 * failures show an alert and leave this screen open.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.tellazo.qrrewards.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Redeem if clicked on redeem coupon button
 * 
 */
public class RedeemActivity extends Activity {

	MyApp app;
	private int couponId;
	private int merchantId;
	private int couponPos;
	
	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		app = (MyApp)getApplicationContext();	    
    	
		// This must come before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Bundle extras = getIntent().getExtras(); 
		if(extras !=null)
		{	        	  
			merchantId = extras.getInt("merchantId");
			couponId = extras.getInt("couponId");
			couponPos = extras.getInt("couponPos");
		}          
		
	    setContentView(R.layout.redeem);
	    
	    TextView tv = (TextView) findViewById(R.id.message);
	    if(tv!=null)
	    	tv.setText(Html.fromHtml(getString(R.string.redeem_dialog_message)));

		Button button = (Button) findViewById(R.id.button_redeem); 
		button.setOnClickListener(new OnClickListener() 
		{		
			public void onClick(View v) {
			redeem();
			}			
		});
		
		// The button variable is reused for the cancel button; finishing without setResult makes
		// the caller receive RESULT_CANCELED.
		button = (Button) findViewById(R.id.button_cancel); 
		button.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) {
				finish();
			}
		});
	    
	}
	
    /**
     * The app-level flag is checked first, so a listener already registered by another screen is
     * not registered a second time.
     */
    @Override
    protected void onResume() {
		super.onResume();

		// Listen for location changes
    	if (!app.isAppListeningForLocationChanges())
    		app.listenForLocationChanges();


    }

    /**
     * Listening stops while this screen is hidden; the next screen's onResume turns it back on if
     * it needs it.
     */
    @Override
    protected void onPause() {
		super.onPause();

		// Remove location listener
    	if (app.isAppListeningForLocationChanges())
    		app.stopListeningForLocationChanges();

    }
    

	/**
	 * 
	 * Redeem the coupon
	 */
	public boolean redeem() 
	{

		boolean couponRedeemed = false;
    	// A fresh client is created for each redeem attempt, and its connection manager is shut
    	// down at the end of the method.
    	HttpClient httpclient = new DefaultHttpClient();
    	HttpPost httppost = new HttpPost(app.getAPIURL() + "/redeem");
    	
		try
		{
			// Builds a Basic Authorization header from the app's credentials; if this fails, the
			// stack trace is printed and the request is sent without the header.
			httppost.addHeader(new BasicScheme().authenticate(app.getAuthenticationCredentials(), httppost));
		} 
		catch (AuthenticationException e1) {
			e1.printStackTrace();
		}
		
		try 
		{
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		    
		    // The int ids become form strings through concatenation; for example, couponId 42 is
		    // sent as "42".
		    nameValuePairs.add(new BasicNameValuePair("couponId", couponId+""));
		    nameValuePairs.add(new BasicNameValuePair("merchantId", merchantId+""));
		    nameValuePairs.add(new BasicNameValuePair("phone", app.getPhoneNumber()));		    
		    nameValuePairs.add(new BasicNameValuePair("latitude",  app.getLatitude() + ""));
		    nameValuePairs.add(new BasicNameValuePair("longitude", app.getLongitude() + ""));
		    nameValuePairs.add(new BasicNameValuePair("accuracy",  app.getAccuracy() + ""));
		    		    
		    // The pairs are sent as a URL-encoded form body.
		    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));		    

			// BasicResponseHandler returns the body for a 2xx reply and throws an
			// HttpResponseException, which is a ClientProtocolException, for any status of 300 or
			// above.
			String responseBody= httpclient.execute(httppost, new BasicResponseHandler());
			
			try
			{
				JSONObject json = new JSONObject(responseBody);			
				
				// The message is read before the status check, so a reply without a "message" key
				// raises JSONException even when the status is "ok".
				String messageBody=json.getString("message");
				
				if (json.getString("status").equals("ok"))
				{
					Intent returnIntent = new Intent();
					returnIntent.putExtra("status","redeemed");
					// On success, a local string resource is shown instead of the server's
					// message.
					returnIntent.putExtra("message", getString(R.string.redeem_success));					
					setResult(RESULT_OK, returnIntent);
					finish();	
				}
				else
				{
					Intent returnIntent = new Intent();
					returnIntent.putExtra("status","error");
					returnIntent.putExtra("message", messageBody);											
					// A server-side failure also returns RESULT_OK; the caller tells the two cases
					// apart only by the "error" status.
					setResult(RESULT_OK, returnIntent);
					finish();					
				}						
			} 
			catch (JSONException e) 
			{
				// The alert is shown over this activity, which stays open, so the user can retry
				// or cancel.
				app.simpleAlertDialog(e.toString(), RedeemActivity.this);
				e.printStackTrace();
			}			
			
		} 
		catch (ClientProtocolException e) 
		{
			app.simpleAlertDialog(e.toString(), RedeemActivity.this);
		} 
		catch (IOException e) 
		{
			app.simpleAlertDialog(e.toString(), RedeemActivity.this);
		}
		// This runs after both the success path and the caught failures; on success finish() has
		// already been called, but the method still reaches this line.
		httpclient.getConnectionManager().shutdown();

		return couponRedeemed;
	}
	
	
	    

}
