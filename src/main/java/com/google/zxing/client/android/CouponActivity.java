/*
 * Shows one coupon of the merchant currently held by MyApp, picked by the couponPos extra,
 * together with the merchant's logo, brand, address, phone and website. prepareCoupon fills the
 * views and records the dial number, website and map query later used by callNumber, goToWebsite
 * and mapAddress. A locked coupon hides the redeem button and shows how many check-ins remain;
 * otherwise the button starts RedeemActivity for a result, and onActivityResult opens
 * CouponShowActivity on a redeemed status or toasts the error message. Tapping the picture opens
 * PictureCouponViewActivity with the same three ids. Location listening in MyApp is switched on in
 * onResume and off in onPause.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellazo.qrrewards.R;

public class CouponActivity extends Activity {
    /**
     * Request code that marks results coming back from RedeemActivity in onActivityResult.
     */
    public static final int REDEEM_COUPON = 1000;

	/**
	 * Passed on unchanged to the redeem, picture and show screens; couponPos indexes the
	 * merchant's coupon list here, while the other two are only forwarded.
	 */
	private int merchantId, couponId, couponPos;
	
	public boolean couponRedeemed = false, redeemable = true;
	
    MyApp app;
    
    /**
     * Filled by prepareCoupon and read by the tap handlers; each stays null when the merchant
     * lacks that value or its view is not in the layout.
     */
    private String phoneNumberToCall, websiteToVisit, addressToMap;
    
    Bitmap logoBitmap;
    ImageView logoImage, couponImage;
          
    /**
     * Vibrates for 50 ms before redeem launches RedeemActivity; attached only when the coupon is
     * unlocked.
     */
    private final View.OnClickListener redeemListener = new View.OnClickListener() {
        public void onClick(View v) {
        	// short vibration to let the user know that we are processing their request

            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(50);

        	redeem();
		}
	};
	
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);


        // get rid of titles, etc. (sets "No Title" view style)
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        
        app = (MyApp) getApplicationContext();
        
        // set custom title on the window
        setTitle("Coupon Details");

        // get parameters
        Bundle extras = getIntent().getExtras(); 
        // Without extras all three ids stay 0, so the first coupon in the list is shown.
        if (extras !=null) {
            merchantId = extras.getInt("merchantId");
            couponId = extras.getInt("couponId");
            couponPos = extras.getInt("couponPos");
        }

        setContentView(R.layout.coupon_details);

        logoImage = (ImageView) findViewById(R.id.logoImage);
        couponImage = (ImageView) findViewById(R.id.couponImage);

        // Must run after setContentView, since it looks views up by id, and after logoImage and
        // couponImage are set, because it loads pictures into them.
        prepareCoupon();

        Button _button = (Button) findViewById(R.id.button);
        LinearLayout _locked_coupon_view = (LinearLayout) findViewById(R.id.locked_coupon_view);
        
    	if (app.getMerchant().getCoupons().get(couponPos).isLocked()) {
    		// coupon is locked
    		_button.setVisibility(View.GONE);
    		_locked_coupon_view.setVisibility(View.VISIBLE);
    		
    		// get required check-ins from the current coupon
    		TextView _locked_text = (TextView) findViewById(R.id.locked_text);    		
    		int num_checkins = app.getMerchant().getCoupons().get(couponPos).getRequiredCheckinsToUnlock();
    		
    		// Zero or fewer required check-ins reads as "redeem on next visit"; otherwise the
    		// count is pluralised: 1 gives "1 check-in to unlock", 3 gives "3 check-ins to
    		// unlock".
    		if (num_checkins <= 0) {
    			_locked_text.setText("redeem on next visit");
    		} else {
	    		_locked_text.setText(String.valueOf(num_checkins) + " check-in");
	    		if (num_checkins != 1) {
					_locked_text.append("s");
	    		}
	    		_locked_text.append(" to unlock");
    		}
    		
    	} else {
    		// assign click listener to the redeem button
    		_button.setOnClickListener(redeemListener);
    	}
    
    }
    
	@Override
	protected void onResume() {
		super.onResume();

		// resume listening for location changes
		if (!app.isAppListeningForLocationChanges()) {
			app.listenForLocationChanges();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// stop listening for location changes
		if (app.isAppListeningForLocationChanges()) {
			app.stopListeningForLocationChanges();
		}
	}

    private void prepareCoupon() {
    	
    	TextView _header = (TextView) findViewById(R.id.header);
    	TextView _address = (TextView) findViewById(R.id.address);
    	TextView _phone = (TextView) findViewById(R.id.phone);
    	TextView _website = (TextView) findViewById(R.id.website);
    	TextView _info_left = (TextView) findViewById(R.id.info_left);
    	TextView _info_right = (TextView) findViewById(R.id.info_right);
    	TextView _title = (TextView) findViewById(R.id.title);
    	TextView _expires = (TextView) findViewById(R.id.expires);
    	TextView _description = (TextView) findViewById(R.id.description);
    	
    	// insert logo
    	if (logoImage != null) {
    		if (app.getMerchant().getLogo() != null) {
	        	logoImage.setScaleType(ScaleType.FIT_XY);
	        	// The tag carries the logo address for DownloadImagesTask; without a logo the view
	        	// is hidden instead.
	        	logoImage.setTag(app.getMerchant().getLogo());
	        	
	        	// this sets bitmap
	            new DownloadImagesTask().execute(logoImage);
    		} else {
    			logoImage.setVisibility(View.GONE);
    		}
    	}
    	
    	// insert brand to uppermost field
    	if (_header != null) {
    		_header.setText(app.getMerchant().getBrand());
    	}
    	
    	// insert address
    	if (_address != null) {
    		// set address text to view
    		_address.setText(Html.fromHtml(app.getMerchant().getAddress().getTwoLineFullAddressInHTML()));
    		
    		// set address for gmaps intent
    		addressToMap =
    			app.getMerchant().getAddress().getStreet() + ", " +
    			app.getMerchant().getAddress().getCity() + ", " +
    			app.getMerchant().getAddress().getState() + " " +
    			app.getMerchant().getAddress().getZip();
    	}

    	// add phone number - if missing, hide the phone field
    	if (_phone != null) {
	    	if (app.getMerchant().getPhone() != null) {
	    		phoneNumberToCall = app.getMerchant().getPhone();
	    		// Strips every non-digit for the dialer, so "(555) 123-4567" becomes "5551234567";
	    		// the view keeps the original formatting.
	    		phoneNumberToCall = phoneNumberToCall.replaceAll("\\D+", "");
	    		_phone.setText(app.getMerchant().getPhone());
	    	} else {
	    		// no phone number defined
	    		_phone.setVisibility(View.GONE);
	    	}
    	}
    
    	// add website - if missing, hide the website field
    	if (_website != null) {
	    	if (app.getMerchant().getWebsite() != null) {
	    		_website.setText(app.getMerchant().getWebsite());
	    		websiteToVisit = app.getMerchant().getWebsite();
	    	} else {
	    		// no website defined
	    		_website.setVisibility(View.GONE);
	    	}
    	}

    	// populate coupon title, description, etc.
    	if (_title != null) {
    		_title.setText(Html.fromHtml(app.getMerchant().getCoupons().get(couponPos).getTitle()));
    	}
    	
    	if (_expires != null) {
    		if (app.getMerchant().getCoupons().get(couponPos).getExpirationDate() != null) {
    			_expires.setText(getText(R.string.app_expires_on) + " " + app.getMerchant().getCoupons().get(couponPos).getExpirationDate());
    		} else {
    			// no expiration date given
    			_expires.setVisibility(View.GONE);
    		}
    	}

    	if (_description != null) {
    		// Descriptions of zero or one character are skipped, leaving the layout's own text.
    		if (app.getMerchant().getCoupons().get(couponPos).getDescription().length() > 1) {
    			_description.setText(Html.fromHtml(app.getMerchant().getCoupons().get(couponPos).getDescription()));
    		}
    		if (app.getMerchant().getCoupons().get(couponPos).getCount() != null) {
    			// A non-null count is appended after two line breaks; for example count 12 gives a
    			// bold "12" followed by "coupons left".
    			_description.append(Html.fromHtml("<br/><br/><b>" + app.getMerchant().getCoupons().get(couponPos).getCount() + "</b> coupons left"));
    		}
    	}

    	// coupon image
    	if (couponImage != null) {
    		if (app.getMerchant().getCoupons().get(couponPos).getPicture() != null) {
	    		couponImage.setScaleType(ScaleType.CENTER_INSIDE);
	        	couponImage.setTag(app.getMerchant().getCoupons().get(couponPos).getPicture());
	        	
	        	// this sets bitmap
	            new DownloadImagesTask().execute(couponImage);
	            // The listener is attached only when a picture exists.
	            couponImage.setOnClickListener(pictureListener);
    		} else {
    			couponImage.setVisibility(View.GONE);
    		}
    	}
    }

    /** a tap on the coupon's picture shows it full screen, where it can be redeemed too */
    private final View.OnClickListener pictureListener = new View.OnClickListener() {
        // Reads the picture address back from the tag set in prepareCoupon and forwards it with
        // the three coupon ids.
        public void onClick(View v) {
        	Intent myIntent = new Intent(CouponActivity.this, PictureCouponViewActivity.class);
        	myIntent.putExtra("imageUrl", (String) v.getTag());
        	myIntent.putExtra("merchantId", merchantId);
        	myIntent.putExtra("couponId", couponId);
        	myIntent.putExtra("couponPos", couponPos);
        	startActivity(myIntent);
		}
	};

    private void redeem() {
    	// go to RedeemActivity
    	Intent myIntent = new Intent(this, RedeemActivity.class);
    	
    	myIntent.putExtra("merchantId", merchantId);
    	myIntent.putExtra("couponId", couponId);
    	myIntent.putExtra("couponPos", couponPos);

    	// Starting for a result with REDEEM_COUPON routes RedeemActivity's answer to
    	// onActivityResult.
    	startActivityForResult(myIntent, REDEEM_COUPON);
    }
    
    public void callNumber(View view) {
    	// ACTION_DIAL opens the dialer with the digits filled in; the user still places the call.
    	Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumberToCall));
 	   	startActivity(intent);
    }
    
    public void goToWebsite(View view) {
    	Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(websiteToVisit));
 	   	startActivity(intent);
    }

    public void mapAddress(View view) {
    	// geo:0,0 with a q= parameter asks a maps app to search for the encoded address rather
    	// than go to fixed coordinates.
    	Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(
    			"geo:0,0?q=" + Uri.encode(addressToMap)
    	));
 	   	startActivity(intent);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        	case REDEEM_COUPON:
        		// Only RESULT_OK results are read; a redeemed status opens the code screen with
        		// the same ids, an error status toasts the returned message, and any other status
        		// does nothing.
        		if (resultCode == RESULT_OK) {
        			
        			// check status
        			if (data.getStringExtra("status").equalsIgnoreCase("redeemed")) {
 		        	   
        			   Intent myIntent = new Intent(this, CouponShowActivity.class);
        	    	   
	        	       myIntent.putExtra("merchantId", merchantId);
	        	       myIntent.putExtra("couponId", couponId);
	        	       myIntent.putExtra("couponPos", couponPos);
	        	       
	        	       startActivityForResult(myIntent, 0);
        			} else if (data.getStringExtra("status").equalsIgnoreCase("error")) {
        				
        				// show toast alert
        		   		app.CustomToast(data.getStringExtra("message"), findViewById(R.id.toast_layout_root), R.layout.toast_alert);
        			}
        		}
				break;
		}
		
    }
}
