/*
 * Main menu screen. It shows a list of menu entries, with coupon counts on the first three rows,
 * and a logo that starts the scanner. Each time the screen resumes, it validates the stored phone
 * number, refreshes the counts from the server on a background thread and starts location
 * listening; onPause stops the listening. The two count arrays are written by the background
 * thread and read by the list adapter. After a successful fetch, a new adapter is set on the UI
 * thread so the rows redraw with the new numbers. List clicks map positions 0 to 9 onto other
 * activities or dialogs, and most of them first check connectivity.
 */
package com.google.zxing.client.android;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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
 * This activity opens up the home page of the client App: the main menu
 * with coupon counts and the scan logo.
 */
public class StartActivity extends ListActivity
{
		    
	/**
	 * Index 0, 1 and 2 hold the totals for coupon_type_a, coupon_type_b and coupon_type_c, which
	 * match list rows 0 to 2.
	 */
	private int[] couponCounts = new int[3]; // number of coupons per coupon type
	/**
	 * Counts of new coupons per type, using the same indexing; a badge for these appears only when
	 * the value is above 0.
	 */
	private int[] couponCountsNew = new int[3];
	
	private MyApp app;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		// The title bar is removed before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);	

		app = (MyApp)getApplicationContext();
		
		setContentView(R.layout.mainmenu);	
		
		// The first adapter shows zero counts until getCouponCounts replaces it with fetched
		// values.
		setListAdapter(new IconicAdapter());
		
		ImageView img = (ImageView) findViewById(R.id.logoImage);

		// In production the hint gets fixed text in semi-transparent white (ARGB alpha a0);
		// otherwise it keeps whatever text the layout defines.
		if (MyApp.isProduction)
		{		
			TextView tv = (TextView) findViewById(R.id.note);
			tv.setText("push to scan and log your visit");
			tv.setTextColor(0xa0ffffff);
			tv.setVisibility(View.VISIBLE);			
		}
		else
		{
			TextView tv = (TextView) findViewById(R.id.note);
			tv.setVisibility(View.VISIBLE);			
		}

		
		Animation animation = new AlphaAnimation(0.0f,1.0f);
		animation.setDuration(1000);
		
		// Grows the logo from zero to full size around its own centre (pivot 0.5, 0.5 relative to
		// itself) over one second.
		Animation animationScale = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
		animationScale.setDuration(1000);
		
		
		img.startAnimation(animationScale);
		img.setOnClickListener(scannerListener);
	
		// The offline warning appears only when the screen is created; on later resumes, an
		// offline device simply skips the count refresh.
		if (!isOnline(StartActivity.this))
    	{    		 
    		simpleAlertDialog(getString(R.string.app_notonline));    			
    	}

	}
	


    /**
     * This runs every time the screen returns, including after preferences, the scanner or any
     * sub-screen, so the phone check and the counts are repeated each time.
     */
    @Override
    protected void onResume() 
    {
		super.onResume();

    	// Obtain the Phone Number
    	checkForPhoneNumber();
		
    	// get number of coupons available
    	getCouponCounts();
    	    	
		// Listen for location changes
    	if (!app.isAppListeningForLocationChanges())
    		app.listenForLocationChanges();


    }

    @Override
    protected void onPause() {
		super.onPause();

		// Remove location listener
    	if (app.isAppListeningForLocationChanges())
    		app.stopListeningForLocationChanges();

    }
	    
    /** just display the specified text on a Dialog, with OK button **/
    private void simpleAlertDialog(String message)
    {
		// Shared helper for a one-button alert; cancelable, so Back also dismisses it.
		AlertDialog.Builder alertBld=new AlertDialog.Builder(this);
        alertBld.setMessage(message).setCancelable(true)  	        
        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id){dialog.cancel();}});
        AlertDialog alert = alertBld.create();
        alert.setTitle(R.string.app_name);
        alert.setIcon(R.drawable.alert_icon);
        alert.show();    	
    }
    

    
	/**
	 * Notify the user that no valid phone number is set and open the preferences
	 * 
	 */
	private void showNoCorrectPhoneNumberDialog()
	{
		AlertDialog.Builder alertBld=new AlertDialog.Builder(this);
		alertBld.setMessage(R.string.msg_no_phone_number).setCancelable(true)
		.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// Opens the preference activity screen
				Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class); 
				// When the user comes back from preferences, onResume runs checkForPhoneNumber
				// again, so a number that is still invalid brings the prompt back.
				startActivityForResult(intent, 0);	
				dialog.cancel();
			}//end onClick	      
		});
		AlertDialog alert = alertBld.create();
		alert.setTitle(R.string.app_name);
		alert.setIcon(R.drawable.alert_icon);
		alert.show();	
	}
    
	/**
	 * Check for a phone number in preferences
	 * 
	 */
	private void checkForPhoneNumber()
	{
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);    	
        // A stored number counts as valid only if it is exactly 10 characters long; the default ""
        // has length 0 and leads to the device lookup.
        String phoneNumber = preferences.getString("preferences_phone_number", "");
        if (phoneNumber.length()!=10)
        {
        
        	// If no phone number, get phone number from device itself, if available
        	TelephonyManager tMgr =(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        	// getLine1Number can return null, which the null check below handles.
        	phoneNumber = tMgr.getLine1Number();
        
        	// Every non-digit is stripped; for example, "(555) 123-4567" becomes "5551234567",
        	// which has 10 digits and is offered to the user for confirmation.
        	if(phoneNumber!=null)
        		phoneNumber = phoneNumber.replaceAll("[^\\d]", "");

        	if(null == phoneNumber || phoneNumber.length()!=10)
        	{
        		showNoCorrectPhoneNumberDialog();
        	}
        	else
        	{
        		// Found a phone number in the phone itself
        		final String phoneNumberFinal = phoneNumber;

				AlertDialog.Builder alertBld=new AlertDialog.Builder(this);
		        // The dialog is not cancelable, so the user must answer Yes or No.
		        alertBld.setMessage("Is this your correct phone number?").setCancelable(false)
		        .setPositiveButton("Yes", new DialogInterface.OnClickListener()
		        {   
		            public void onClick(DialogInterface dialog, int id) 
		            {
		            	SharedPreferences.Editor editor = preferences.edit();
		                editor.putString("preferences_phone_number", phoneNumberFinal);		            
		                editor.commit();
		                
		            	// The number is saved first, and only then are the user's details synced
		            	// through the app object.
		            	app.syncUserData();		            	
		            }
		        })
		        .setNegativeButton("No", new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int id)
		            {
		                dialog.cancel();		                
		                // Answering No goes to the same dialog that opens preferences for manual
		                // entry.
		                showNoCorrectPhoneNumberDialog();                    
		            }
		        });
		        AlertDialog alert = alertBld.create();
		        alert.setTitle(phoneNumber);
		        alert.setIcon(R.drawable.phone);
		        alert.show();	
        	}
        }
	}
	

    
    public boolean isOnline(Context mContext) {
        ConnectivityManager cm =
            (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The device counts as online only when an active network exists and is connected or
        // connecting; a null NetworkInfo means it is offline.
        return cm.getActiveNetworkInfo() != null && 
           cm.getActiveNetworkInfo().isConnectedOrConnecting();
    }
		
	
	
    @Override
    public void onListItemClick(ListView parent, View v, int position, long id) 
    {
      // Positions follow the order of app.getTextMenuItems(); entries 5, 6, 8 and 9 skip the
      // connectivity check and also work offline.
      switch(position)
      {
      	case 0:		
			if (isOnline(StartActivity.this))
			{
    			Intent myIntent = new Intent(StartActivity.this, MerchantsCouponsActivity.class);
    			// The coupon type key passed here is the same key used as a JSON field name in
    			// getCouponCounts.
    			myIntent.putExtra("merchantType",getString(R.string.coupon_type_a));
    			startActivityForResult(myIntent, 0);				
			}
			else
			{
				simpleAlertDialog(getString(R.string.app_onlinefunction));
			}
      		break;
      	case 1:
			if (isOnline(StartActivity.this))
			{
    			Intent myIntent = new Intent(StartActivity.this, MerchantsCouponsActivity.class);
    			myIntent.putExtra("merchantType",getString(R.string.coupon_type_b));
    			startActivityForResult(myIntent, 0);       
			}
			else
			{
				simpleAlertDialog(getString(R.string.app_onlinefunction));
			}
      		break;
      	case 2:
			if (isOnline(StartActivity.this))
			{        
    			Intent myIntent = new Intent(StartActivity.this, MerchantsActivity.class);             
    			startActivityForResult(myIntent, 0); 
			}
			else
			{
				simpleAlertDialog(getString(R.string.app_onlinefunction));
			}
      		break;
      	case 3:
			if (isOnline(StartActivity.this))
			{        
    			Intent myIntent = new Intent(StartActivity.this, EventsActivity.class);             
    			startActivityForResult(myIntent, 0); 
			}
			else
			{
				simpleAlertDialog(getString(R.string.app_onlinefunction));
			}
      		break;
      	case 4 : 
			if (isOnline(StartActivity.this))
			{        
    			Intent myIntent = new Intent(StartActivity.this, LogActivity.class);             
    			startActivityForResult(myIntent, 0); 
			}
			else
			{
				simpleAlertDialog(getString(R.string.app_onlinefunction));
			}
			break;
      	case 5:
    		Intent myIntent = new Intent(StartActivity.this, PreferencesActivity.class);             
    		startActivityForResult(myIntent, 0); 
      		break;
        case 6:
			Intent myIntent3 = new Intent(StartActivity.this, GMapActivity.class);             
			startActivityForResult(myIntent3, 0); 
         break;
        case 7:
			if (isOnline(StartActivity.this))
			{        
    			Intent myIntent2 = new Intent(StartActivity.this, AdvertiseActivity.class);             
    			startActivityForResult(myIntent2, 0); 
			}
			else
			{
				simpleAlertDialog(getString(R.string.app_onlinefunction));
			}
      		break;
        case 8:
        	showHelp();
      		break;
        case 9:
        	showInfo();
      		break;

      }
    }


    /** vibrate the device, then animate the logo and start the scanner **/
    private final OnClickListener scannerListener = new OnClickListener() 
    {
		public void onClick(View v) 
		{
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(50);
			
			animateLogo();

		}
    };
	

    
	/**
	 * Adapter over the menu labels supplied by the app; getView adds the row icon and the count
	 * badges.
	 */
	class IconicAdapter extends ArrayAdapter<String> {

	    IconicAdapter() 
	    {
	      super(StartActivity.this, R.layout.mainmenu_row, R.id.label, app.getTextMenuItems() ) ;
	    }

	    public View getView(int position, View convertView,ViewGroup parent) 
	    {
	      View row=super.getView(position, convertView, parent);

		 ImageView icon=(ImageView)row.findViewById(R.id.icon);
		 
		 TextView tv = (TextView)row.findViewById(R.id.coupons);
		 // Both badges are hidden first because rows are recycled through convertView; otherwise a
		 // badge left over from rows 0 to 2 could appear on a later row.
		 tv.setVisibility(View.GONE);
		 TextView tv2 = (TextView)row.findViewById(R.id.coupons_new);
		 tv2.setVisibility(View.GONE);
		
		 // Only rows 0 to 2 get counts, which matches the three-element arrays; without this
		 // bound, higher positions would throw an ArrayIndexOutOfBoundsException.
		 if (position>=0 && position<=2)
		 {
			 tv.setText("" + couponCounts[position]);
			 tv.setVisibility(View.VISIBLE);
			 
			 if (couponCountsNew[position]>0)
			 {
				 tv2.setText("" + couponCountsNew[position]);
				 tv2.setVisibility(View.VISIBLE);
			 }
		 }
		 
	      // The icon comes from app.MenuItems at the same position, so that array must be at least
	      // as long as the label list.
	      icon.setImageResource(app.MenuItems[position].getIcon());
	      
	      return(row);
	}
	  
	}

	
	
    /** Display location coordinates  **/
    public void showCoordinatesDialog()
    {
    	
    	// Builds an HTML message for Html.fromHtml: the entity Φ labels latitude, λ labels
    	// longitude, and the values are shown in bold.
    	final String message = "<tt>&Phi;&nbsp;</tt><b>" + 
    	app.getLatitude() + "</b>" + "<br/>" +
    	"<tt>&lambda;&nbsp;</tt><b>" + app.getLongitude() + "</b>" + "<br/>" + 
    	"<br/>" +
    	"<tt>&nbsp;&nbsp;</tt>" + "accuracy: " + "<b>" + app.getAccuracy() + "</b>" + " meters" + "<br/>" +
    	"<tt>&nbsp;&nbsp;</tt>" + "provider: " + "<b>" + app.getProvider() + "</b>";
		
    	
		AlertDialog.Builder alertBld=new AlertDialog.Builder(this);        
        alertBld.setIcon(R.drawable.globe_icon);        
        alertBld.setTitle("Current Location");	        
        alertBld.setMessage(Html.fromHtml(message)).setCancelable(true)
        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) 
            {
                dialog.cancel();        
            }
        });        
        AlertDialog alert = alertBld.create();
        alert.show();
    }

    
	
    /**
     * Delegates to showCoordinatesDialog.
     */
    public void showLocation()
    {

    	showCoordinatesDialog();

    }
	
    public void showHelp()
    {
		AlertDialog.Builder alertBld=new AlertDialog.Builder(this);        
        alertBld.setIcon(R.drawable.menu_icon_help);        
        alertBld.setTitle("Help");	        
        // getText, unlike getString, keeps any styling defined in the help string resource.
        alertBld.setMessage(getText(R.string.app_help)).setCancelable(true)
        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) 
            {
                dialog.cancel();        
            }
        });        
        AlertDialog alert = alertBld.create();
        alert.show();
    }
	
    
    public void showInfo()
    {
		AlertDialog.Builder alertBld=new AlertDialog.Builder(this);
        alertBld.setMessage(Html.fromHtml(getString(R.string.app_info))).setCancelable(true)
        .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id) 
            {
                dialog.cancel();        
            }
        });
        AlertDialog alert = alertBld.create();
        // The title joins the app name and the app version with a space.
        alert.setTitle(getString(R.string.app_name) + " " + app.getAppVersion());
        alert.setIcon(R.drawable.menu_icon_about);
        alert.show();
    }    

    
	/**
	 * Contact server and get back coupons available for use, on a thread of its own; the list is
	 * refreshed on the UI thread
	 */
    public void getCouponCounts()
	{
		
	    	// When offline, nothing is fetched and the previous counts stay on screen.
	    	if (isOnline(StartActivity.this))
	    	{
	    	// The request runs on its own thread named "CouponCounts", because network calls are
	    	// not allowed on the main thread.
	    	new Thread(null, new Runnable() {
	    	public void run() {
	    	HttpClient httpclient = new DefaultHttpClient();
	    	HttpPost httppost = new HttpPost(app.getAPIURL() + "/status");
	    	
			try
			{
				httppost.addHeader(new BasicScheme().authenticate(app.getAuthenticationCredentials(), httppost));
			} 
			catch (AuthenticationException e1)
			{
				e1.printStackTrace();
			}
			
			try 
			{
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			   			    
			    nameValuePairs.add(new BasicNameValuePair("phone", app.getPhoneNumber()));		    
			    nameValuePairs.add(new BasicNameValuePair("latitude",  app.getLatitude() + ""));
			    nameValuePairs.add(new BasicNameValuePair("longitude", app.getLongitude() + ""));
			    nameValuePairs.add(new BasicNameValuePair("range", "40234"));
			    nameValuePairs.add(new BasicNameValuePair("resellerId", getString(R.string.api_reseller_id)));
			    
			    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));		    

				// A non-2xx reply throws here; the exception is swallowed below and the old counts
				// are kept.
				String responseBody= httpclient.execute(httppost, new BasicResponseHandler());

				try
				{
					JSONObject json = new JSONObject(responseBody);			

					// The arrays are overwritten only when the server reports status "ok"; any
					// other status leaves them unchanged.
					if (json.getString("status").equals("ok"))
					{
					    couponCounts[0] = Integer.parseInt(json.getString(getString(R.string.coupon_type_a)));
					    couponCounts[1] = Integer.parseInt(json.getString(getString(R.string.coupon_type_b)));
					    couponCounts[2] = Integer.parseInt(json.getString(getString(R.string.coupon_type_c)));
					    
					    
					    // New coupons
				    	// New-coupon keys are the type key plus "New", e.g. type key "X" is read
				    	// from "XNew".
				    	couponCountsNew[0] = Integer.parseInt(json.getString(getString(R.string.coupon_type_a) + "New"));
				    	couponCountsNew[1] = Integer.parseInt(json.getString(getString(R.string.coupon_type_b) + "New"));
				    	couponCountsNew[2] = Integer.parseInt(json.getString(getString(R.string.coupon_type_c) + "New"));
					    
					    
						// Views may be touched only on the UI thread, so the fresh adapter, which
						// reads the updated arrays, is installed through runOnUiThread.
						runOnUiThread(new Runnable() {
							public void run() {
								setListAdapter(new IconicAdapter());
							}
						});
						
					}
				}
				catch (JSONException e) 
				{
					e.printStackTrace();
				}			

			} 
			catch (ClientProtocolException e) 
			{
			}
			catch (IOException e) 
			{
			}
			// The connection manager is shut down after a success or any caught failure.
			httpclient.getConnectionManager().shutdown();
	    	}
	    	}, "CouponCounts").start();
    	
    	} // if online
    }	
	

/** 
 * START ANIMATION ON THE LOGO AND ACTIVATE CAPTURE 
 *
 */
private void animateLogo() 
{

	ImageView logoImage = (ImageView) findViewById(R.id.logoImage);
	 
		
	// The scanner starts only in onAnimationEnd, so the click animation always plays to its end
	// before CaptureActivity opens.
	Animation anim = AnimationUtils.loadAnimation(this, R.anim.logo_click);
	
	anim.setAnimationListener(new AnimationListener()
	{
		public void onAnimationEnd(Animation anim)
		{			
			Intent myIntent = new Intent(getApplicationContext(), CaptureActivity.class);						
			startActivityForResult(myIntent, 0); 
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	});
	
	logoImage.startAnimation(anim);
}	
	


}
