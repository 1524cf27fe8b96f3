/*
 * Shows the merchants in app.merchants as pins on a map centered on the user's position, along
 * with the user's own location overlay. onCreate fills the header from the "merchantType" extra,
 * then centers and zooms the map. It then adds SitesOverlay, which builds one item for the current
 * location and one for each merchant. Tapping a merchant pin opens its coupons the same way the
 * list screen does, and the menu item or the S key toggles satellite imagery.
 */
package com.google.zxing.client.android;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellazo.qrrewards.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class MerchantsCouponsMapActivity extends MapActivity  {

	private MyApp app;
	
	private MapView map=null;
	private MyLocationOverlay me=null;
	private SitesOverlay sites = null;
	/**
	 * Tracks the map mode so that the menu title and both toggles stay in step with
	 * map.setSatellite.
	 */
	private boolean satelliteView;

	private static final int MENU_MAP = Menu.FIRST;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_MAP, Menu.NONE, R.string.coupon_menu_map);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// The title names the mode the item will switch to, based on the current mode.
		if (satelliteView) {
			menu.findItem(MENU_MAP).setTitle(R.string.map_view_title2);
		} else {
			menu.findItem(MENU_MAP).setTitle(R.string.map_view_title1);
		}

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_MAP:
				satelliteView = !satelliteView;
				map.setSatellite(satelliteView);
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// utility methods for all classes
		app = (MyApp) this.getApplicationContext();
		

		setContentView(R.layout.coupon_map);
		
		// SitesOverlay iterates over app.merchants, so the screen closes when no list has been
		// loaded.
		if ( app.merchants == null){ finish(); return; }

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			String merchantType = extras.getString("merchantType");
			ImageView icon = (ImageView) findViewById(R.id.icon);
			TextView title = (TextView) findViewById(R.id.title);
			
			if (merchantType.equals( getString(R.string.coupon_type_a ))){
				icon.setImageResource(app.MenuItems[0].getIcon());
				title.setText(app.MenuItems[0].getName());
			} else if (merchantType.equals( getString(R.string.coupon_type_b))){
				icon.setImageResource(app.MenuItems[1].getIcon());
				title.setText(app.MenuItems[1].getName());
			} else if (merchantType.equals(getString(R.string.coupon_type_c))){
				icon.setImageResource(app.MenuItems[2].getIcon());
				title.setText(app.MenuItems[2].getName());
			}
			
		}
		
		
        map=(MapView)findViewById(R.id.map);
        
        map.getController().setCenter(getPoint(app.getLatitude(),app.getLongitude()));
        map.getController().setZoom(14);
        map.setBuiltInZoomControls(true);

        sites = new SitesOverlay();
		map.getOverlays().add(sites);
		
        me=new MyLocationOverlay(this, map);
        map.getOverlays().add(me);

		satelliteView = false;
		map.setSatellite(satelliteView);
    }
	

        
    @Override
    public void onResume() {
      super.onResume();
      
      
    }
    
    
    @Override
    public void onPause() {
        super.onPause();
    }

    
    @Override
    protected boolean isRouteDisplayed() {
        return(false);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled=false;

        // S toggles satellite view like the menu item does, and Z shows the zoom controls; any
        // other key gets the default handling.
        if (keyCode==KeyEvent.KEYCODE_S) {
            satelliteView = !satelliteView;
            map.setSatellite(satelliteView);
            handled=true;
        }
        else if (keyCode==KeyEvent.KEYCODE_Z) {
            map.displayZoomControls(true);
            handled=true;
        }
        else {
            handled=super.onKeyDown(keyCode, event);
        }

        return(handled);
    }
    
    
    
    
    
    /**
     * Converts degrees to the integer microdegrees GeoPoint expects, truncating the rest: 12.5
     * becomes 12500000.
     */
    private GeoPoint getPoint(double lat, double lon) {
        return(new GeoPoint((int)(lat*1000000.0),(int)(lon*1000000.0)));
    }
    
    
    /** map item that can switch between its own marker and a heart marker **/
    class CustomItem extends OverlayItem {
        Drawable marker=null;
        /**
         * getMarker returns heart when this is set and marker otherwise; toggleHeart flips it.
         */
        boolean isHeart=false;
        Drawable heart=null;

        CustomItem(GeoPoint pt, String name, String snippet, Drawable marker, Drawable heart) {
            super(pt, name, snippet);
            this.marker = marker;
            this.heart = heart;
        }
        
        /**
         * setState applies the overlay's state bits, such as focus, to whichever drawable is
         * current.
         */
        public Drawable getMarker(int stateBitset) {
            Drawable result = (isHeart ? heart : marker);

            setState(result, stateBitset);

            return(result);
        }
        
        void toggleHeart() {
            isHeart = !isHeart;
        }
    }
    
    /** overlay to be drawn on the map **/
    private class SitesOverlay extends ItemizedOverlay<CustomItem> {
    	
        /**
         * Both are loaded from the same resource as separate Drawables; pin is then anchored at
         * its bottom center rather than its center.
         */
        private Drawable heart=null;
        private Drawable pin=null;

        private List<CustomItem> items = new ArrayList<CustomItem>();

        public SitesOverlay() {
            // No default marker is given; each item supplies its own through getMarker.
            super(null);

            heart=getMarker(R.drawable.pin_red);
            pin=getMarker(R.drawable.pin_red);

            boundCenterBottom(pin);
    		
    		// point for current location
    		items.add( new CustomItem(getPoint(app.getLatitude(),app.getLongitude()),"Current Location", "" , pin, heart) );
    		
    		// Merchants follow the current-location item, so merchant k of app.merchants becomes
    		// item k+1. The snippet carries the merchant id as text for onTap. The pin is the
    		// category icon, found by using getCategoryId as an index into app.CategoryItems.
    		for (Merchant merchant : app.merchants) {
    			items.add( new CustomItem(getPoint(merchant.getLatitude(), merchant.getLongitude()), merchant.getName(), merchant.getId()+"" , getMarker( app.CategoryItems[merchant.getCategoryId()].getIcon() ), heart));			
    		}   		
    		// Must come after the list is filled, because populate reads size and createItem.
    		populate();
        }
        
        @Override
        protected CustomItem createItem(int i) {
            return(items.get(i));
        }

        @Override
        public void draw(Canvas canvas, MapView mapView,
                        boolean shadow) {
            // Passes false for shadow on both drawing passes, so no shadows are drawn.
            super.draw(canvas, mapView, false);
        }

        @Override
	    protected boolean onTap(int i) {
	    	
			// item 0 is the current location, the rest are merchants
			if (i > 0){
				// Recovers the id stored in the snippet and looks up the merchant; the coupon
				// handling then mirrors onItemClick on the list screen, including the need for at
				// least one coupon.
				int merchantId = Integer.parseInt(items.get(i).getSnippet());

				Merchant merchant = app.getMerchantById(merchantId);

				int totalCoupons = merchant.getCoupons().size();

				int couponId = merchant.getCoupons().get(0).getId();
	
				app.setMerchant(merchant);
	
				Intent myIntent;
				if (totalCoupons > 1){
					myIntent = new Intent(getApplicationContext(), CouponsActivity.class);
				}else{
					myIntent = new Intent(getApplicationContext(), CouponActivity.class);
					myIntent.putExtra("merchantId", merchantId);
					myIntent.putExtra("couponId", couponId);
					myIntent.putExtra("couponPos", 0);
				}
				startActivityForResult(myIntent, 0);
			}
			
	    	
	    	// Every tap, including one on the current location, is reported as handled.
	    	return(true);
	    }
    	
    	public int size() {
    		return(items.size());
    	}
        
        /**
         * Flips the focused item's marker and redraws the map; with no focus it only redraws.
         */
        void toggleHeart() {
            CustomItem focus = getFocus();
            
            if (focus != null) {
                focus.toggleHeart();
            }

            map.invalidate();
        }
        
        /**
         * Sizes the drawable to its intrinsic bounds, then boundCenter shifts those bounds so the
         * image is centered on its point.
         */
        private Drawable getMarker(int resource) {
            Drawable marker = getResources().getDrawable(resource);

            marker.setBounds(0, 0, marker.getIntrinsicWidth(),
                                  marker.getIntrinsicHeight());
            boundCenter(marker);

            return(marker);
        }
   }
}
