/*
 * Shows one coupon picture full screen and lets the user start redeeming it. onCreate reads the
 * image key and the coupon identifiers from the launching intent's extras. It then fetches the
 * bitmap from the shared application object and locks the screen orientation to match the
 * picture's shape. The button vibrates the device and opens RedeemActivity for a result, passing
 * the same identifiers on. onActivityResult reads the returned status extra and either stamps the
 * coupon on screen or shows an error toast.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.tellazo.qrrewards.R;

/**
 * Displays coupon picture
 */
public final class PictureCouponViewActivity extends Activity 
{
    
	/**
	 * Request code given to startActivityForResult, so that onActivityResult can recognise the
	 * reply coming back from RedeemActivity.
	 */
	public static final int REDEEM_COUPON = 1000;
	/**
	 * These three ids are copied from the launching intent and forwarded unchanged to
	 * RedeemActivity; they stay 0 when the intent carries no extras.
	 */
	private int merchantId;
	private int couponId;
	private int couponPos;
	private String imageUrl;
    private Bitmap bitmap;
    private MyApp app;
    

    @Override
    protected void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        app = (MyApp) getApplicationContext();
    	
        // A window feature must be requested before setContentView, so this has to stay ahead of
        // the layout call below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
        

        // ACQUIRE ALL DETAILS SENT BY THE LAUNCHING INTENT
          Bundle extras = getIntent().getExtras(); 
          // Without extras, imageUrl stays null and merchantId, couponId and couponPos keep their
          // default of 0.
          if(extras !=null)
          {
        	  imageUrl= extras.getString("imageUrl");
              merchantId = extras.getInt("merchantId");
              couponId = extras.getInt("couponId");
              couponPos = extras.getInt("couponPos");
          }          

        
        setContentView(R.layout.picture);        
        
        ImageView imageView = (ImageView) findViewById(R.id.image);
        if (imageView!=null)
        {
        	// get the image bitmap        	
        	bitmap = app.getLivePicture(imageUrl);   
        	imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        	imageView.setImageBitmap(bitmap);

        	// The orientation follows the image's aspect ratio: an 800x600 bitmap locks landscape,
        	// while a 600x800 or a square 500x500 bitmap locks portrait.
        	if(bitmap.getWidth() > bitmap.getHeight())
        		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        	else
        		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        		

    		// The redeem listener is attached only inside this branch, so it is set only when the
    		// layout contains the image view.
    		Button button = (Button) findViewById(R.id.button); 
    		button.setOnClickListener(redeemListener);
        }
    }

    /** vibrate the device, then start the redeem dialog **/
    private final OnClickListener redeemListener = new OnClickListener() 
    {
		public void onClick(View v) 
		{
			Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibrator.vibrate(50);
			
			redeem();
		}
    };

    
    
	private void redeem()
	{

		// New intent called
		Intent myIntent = new Intent(PictureCouponViewActivity.this, RedeemActivity.class);							
		// These extra keys must match the ones RedeemActivity reads in its onCreate.
		myIntent.putExtra("merchantId",merchantId);
		myIntent.putExtra("couponId",couponId);
		myIntent.putExtra("couponPos",couponPos);
		
		startActivityForResult(myIntent, REDEEM_COUPON);
	}
	
	
    /** LOAD result view if coupon has been redeemed.  **/
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch(requestCode){
		case REDEEM_COUPON:
			// RedeemActivity returns RESULT_OK both on success and on a server-side error, so the
			// status extra decides what happens; pressing its cancel button finishes without a
			// result, and nothing changes here.
			if (resultCode == Activity.RESULT_OK)
			{
				// put stamp image on screen and remove the coupon redeem button. Show toast with message
		    	if(data.getStringExtra("status").equalsIgnoreCase("redeemed"))
				{	  
		    		// Showing the stamp and hiding the button marks the coupon as used, and the
		    		// user cannot press redeem again on this screen.
		    		ImageView img = (ImageView) findViewById(R.id.stamp);
					img.setVisibility(View.VISIBLE);
					
					Button button = (Button) findViewById(R.id.button); 
					button.setVisibility(View.GONE);
					
					app.CustomToast(data.getStringExtra("message"), findViewById(R.id.toast_layout_root), R.layout.toast_ok);
					
				}
				else if(data.getStringExtra("status").equalsIgnoreCase("error"))
				{	
		    		app.CustomToast(data.getStringExtra("message"), findViewById(R.id.toast_layout_root), R.layout.toast_alert);
		    	}
			}			
		}
	}

}
