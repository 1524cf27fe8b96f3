/*
 * Displays a redeemed coupon's title, code, expiry, merchant, description and code picture, taken
 * from the coupon at couponPos in MyApp's current merchant. onCreate reads the ids, inflates the
 * layout, paints the root view's background, fills the views in prepareCoupon and then schedules
 * an informational alert half a second later.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.tellazo.qrrewards.R;

public class CouponShowActivity extends Activity {

	/**
	 * couponPos selects the coupon in the merchant's list; without extras it stays 0.
	 */
	private int couponId, couponPos;
	public boolean closeActivity = false;
	
    MyApp app;
    
    ImageView codePictureImageView;
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // get rid of titles, etc. (sets "No Title" view style)
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        app = (MyApp) getApplicationContext();

        // get parameters
        Bundle extras = getIntent().getExtras(); 
        
        if (extras !=null) {
            couponId = extras.getInt("couponId");
            couponPos = extras.getInt("couponPos");
        }

        setContentView(R.layout.coupon_view);
        
        View v = findViewById(R.id.title);
        // Any view's getRootView reaches the window's top view, so the gradient covers the whole
        // screen.
        v.getRootView().setBackgroundResource(R.drawable.gradient_box_b_nocorners);
        
        prepareCoupon();

        timerAlert();
    }

    private void inform() {
    	app.simpleAlertDialog(getString(R.string.app_showcoupon), this);
    }

	private void timerAlert() {
		Handler handler = new Handler(); 
		// Posted to the main thread's queue, the alert appears 500 ms later, after the coupon
		// views have been filled.
		handler.postDelayed(new Runnable() { 
		     public void run() { 
		    	inform();
		     } 
		}, 500);
	}

    private void prepareCoupon() {
            	
    	TextView txtTitle = (TextView) findViewById(R.id.title);
    	TextView txtExpires = (TextView) findViewById(R.id.expires);
    	TextView txtMerchant = (TextView) findViewById(R.id.merchant);
    	TextView txtDescription = (TextView) findViewById(R.id.description);    
    	
    	TextView txtCode = (TextView) findViewById(R.id.code);
    	
    	// These views are used without null checks, so the coupon_view layout has to provide
    	// title, expires, merchant, description and code.
    	txtTitle.setText(app.getMerchant().getCoupons().get(couponPos).getTitle());
    	
    	// if code not defined (i.e. PIN number), hide the respective field
    	if (app.getMerchant().getCoupons().get(couponPos).getCode() != null) {
    		txtCode.setText(app.getMerchant().getCoupons().get(couponPos).getCode());
    	} else {
    		txtCode.setVisibility(View.GONE);	// hide view
    	}
    	
    	// if expiration date not defined, hide the respective field
    	if (app.getMerchant().getCoupons().get(couponPos).getExpirationDate() != null) {
    		txtExpires.setText(getString(R.string.app_expires_on) + " " + app.getMerchant().getCoupons().get(couponPos).getExpirationDate());
    		// ARGB colour: red with alpha 0xA0, about 63% opaque.
    		txtExpires.setTextColor(0xA0FF0000);
    	} else {
    		txtExpires.setVisibility(View.GONE);
    	}

    	// merchant
    	txtMerchant.setText(Html.fromHtml("<b>" + app.getMerchant().getBrand() + "</b><br/>" + app.getMerchant().getAddress().getTwoLineFullAddressInHTML()));

    	// description
    	txtDescription.setText(Html.fromHtml(app.getMerchant().getCoupons().get(couponPos).getDescription()));

    	// coupon's code picture
    	codePictureImageView = (ImageView) findViewById(R.id.codePicture);
    	
    	if (codePictureImageView != null) {
    		if (app.getMerchant().getCoupons().get(couponPos).getCodePicture() != null) {
    			codePictureImageView.setScaleType(ScaleType.CENTER_INSIDE);
    			// The tag carries the code picture address, which DownloadImagesTask uses to set
    			// the bitmap.
    			codePictureImageView.setTag(app.getMerchant().getCoupons().get(couponPos).getCodePicture());
    			
	        	// this sets bitmap
	            new DownloadImagesTask().execute(codePictureImageView);
	            
    		} else {
    			codePictureImageView.setVisibility(View.GONE);	// hide view
    		}
    	}
	}
}
