/*
 * Shows the merchants near the user as a list, with option-menu dialogs that change the search
 * range, the sort order or the category. reloadMerchants puts a fresh empty list into the shared
 * app.merchants and starts a thread that runs getMerchants, which fetches with the current sortBy,
 * categoryId and range, then posts returnRes back to the UI thread. returnRes fills the adapter,
 * updates the status line and dismisses the progress dialog. Sorting by nearest or by category
 * reorders the loaded list in place, while newest and expiring fetch it again. Tapping a row opens
 * that merchant's details.
 */
package com.google.zxing.client.android;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellazo.qrrewards.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class MerchantsActivity extends ListActivity implements AdapterView.OnItemClickListener {

	/**
	 * Application object that holds the state shared with other screens: the merchant list, range
	 * names, header menu entries and category icons.
	 */
	public MyApp app;
	
	/**
	 * Created by reloadMerchants and dismissed by returnRes and onDestroy.
	 */
	private ProgressDialog progressDialog = null;
	
	private MerchantAdapter adapter;
    private Runnable viewMerchants;
    /**
     * Order requested from getMerchantsSimpleList on the next fetch; sortBy(int) updates it even
     * for the orders it applies locally.
     */
    private String sortBy = "nearby";
    private String merchantType = null;
    /**
     * Index picked in the category dialog and passed unchanged as the category filter.
     */
    private int categoryId = 0;
    /**
     * Index into both app.rangeNames and MyApp.rangeValues, so the two arrays must line up; the
     * dialog replaces the starting value 4.
     */
    private int range = 4;
    
    /**
     * Request code for the map screen started by startMap.
     */
    public static final int CHOOSE_MERCHANT_ON_MAP = 1000;
    
    private ListAdapter sortListAdapter;
    private ListAdapter categoryListAdapter;
    private AlertDialog rangeAlertDialog;
    private AlertDialog sortAlertDialog;
    private AlertDialog categoryAlertDialog;
    
    private static final int MENU_RANGE = Menu.FIRST;
	private static final int MENU_SORT = Menu.FIRST + 1;
	private static final int MENU_CATEGORY = Menu.FIRST + 2;
	
    /**
     * Runs on the UI thread once getMerchants has stored its result in app.merchants.
     */
    private Runnable returnRes = new Runnable() {

        @Override
        public void run() {
            if(app.merchants != null && app.merchants.size() > 0){
                adapter.notifyDataSetChanged();
                for(int i=0;i<app.merchants.size();i++)
                	adapter.add(app.merchants.get(i));
            }else{
            	// A null or empty result shows an alert toast instead of rows, but the status line
            	// and dialog dismissal below still run.
            	app.CustomToast("Sorry, the list is empty.", findViewById(R.id.toast_layout_root), R.layout.toast_alert);
            }
            showStatusBarInfo();
            progressDialog.dismiss();
            adapter.notifyDataSetChanged();
        }
    };
    
    /**
     * Builds text such as "3 merchants within X" from the list size and the current range name; a
     * count of 1 drops the plural "s".
     */
    public void showStatusBarInfo(){
    	TextView info = (TextView) findViewById(R.id.info);
    	
    	int count = app.merchants.size();
    	info.setText(Html.fromHtml("<b>" + count + "</b> merchant"));
    	if(count != 1)
    		info.append("s");
    	info.append(Html.fromHtml("&nbsp;within <b>" + app.rangeNames[range] + "</b>"));
    }
    
    public void reloadMerchants(){
    	// to remove old merchants from the list
    	app.merchants = new ArrayList<Merchant>();
    	// The new adapter wraps the empty list, so the old rows disappear at once while loading.
    	adapter = new MerchantAdapter(MerchantsActivity.this, R.layout.merchant_row_simple, app.merchants);
        setListAdapter(adapter);
    	
        viewMerchants = new Runnable() {
			public void run() {
				getMerchants();
			}
		};
		Thread thread =  new Thread(null, viewMerchants, "LoadingMerchants");
        thread.start();
        // Assigned after the thread starts, but returnRes cannot dismiss it first: returnRes is
        // posted to this same UI thread and only runs after this method returns.
        progressDialog = ProgressDialog.show(MerchantsActivity.this, "",getString(R.string.app_loading), true);
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
      
      super.onCreateOptionsMenu(menu);
      menu.add(Menu.NONE, MENU_RANGE, Menu.NONE, R.string.coupon_menu_range).setIcon(R.drawable.icon_range);
      menu.add(Menu.NONE, MENU_SORT, Menu.NONE, R.string.coupon_menu_sort).setIcon(R.drawable.icon_sort);
      
      return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	// The sort entry is hidden while no merchants are loaded.
    	menu.findItem(MENU_SORT).setVisible(app.merchants.size() != 0);
    	return true;
	}
    
    /* Handles item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each entry shows a dialog built once in onCreate.
        switch (item.getItemId()) {
        case MENU_RANGE:
        	rangeAlertDialog.show();
            break;
        case MENU_SORT:
        	sortAlertDialog.show();
            break;
        case MENU_CATEGORY:
        	categoryAlertDialog.show();
            break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Window features must be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        app = (MyApp)this.getApplicationContext();
        
        this.setContentView(R.layout.merchant_list);
        ImageView icon = (ImageView)findViewById(R.id.icon);
        ImageView iconMap = (ImageView)findViewById(R.id.mapIcon);
        // The map icon is hidden, so the mapListener attached below cannot be tapped while it
        // stays GONE.
        iconMap.setVisibility(View.GONE);
        TextView title = (TextView)findViewById(R.id.title);
        TextView description = (TextView)findViewById(R.id.description);
        
        // The header text and icon come from the fourth entry (index 2) of the app's menu items.
        icon.setImageResource(app.MenuItems[2].getIcon());
        title.setText(app.MenuItems[2].getName());
        description.setText(app.MenuItems[2].getDescription());
        description.setVisibility(View.VISIBLE);
        
        ListView merchantsList = getListView();
        merchantsList.setOnItemClickListener(this);
        iconMap .setOnClickListener(mapListener);
        
        // Dialog rows use the platform item layout, with the category's dark icon drawn left of
        // the text 8 pixels apart.
        categoryListAdapter = new ArrayAdapter<CategoryItem>(this, android.R.layout.select_dialog_item, android.R.id.text1, app.CategoryItems) {
             public View getView(int position, View convertView, ViewGroup parent) {
                 View v = super.getView(position, convertView, parent);

                 TextView tv = (TextView) v.findViewById(android.R.id.text1);
                 tv.setCompoundDrawablePadding(8);
                 tv.setCompoundDrawablesWithIntrinsicBounds(app.CategoryItems[position].getDarkIcon(), 0, 0, 0);
                 return v;
             }
         };
        
        // Labels come from SortItems2 but icons come from SortItems at the same position, so the
        // two arrays must stay in the same order.
        sortListAdapter = new ArrayAdapter<CategoryItem>(this, android.R.layout.select_dialog_item, android.R.id.text1, app.SortItems2) {
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);

                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                tv.setCompoundDrawablePadding(8);
                tv.setCompoundDrawablesWithIntrinsicBounds(app.SortItems[position].getIcon(), 0, 0, 0);
                return v;
            }
        };

        
        categoryAlertDialog = new AlertDialog.Builder(this).setTitle("Category").setAdapter(categoryListAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	// Choosing the category already in use does nothing; any other choice reloads from
            	// scratch.
            	if(categoryId != item){
            		categoryId = item;
            		reloadMerchants();
            	}
            }
        }).create();
        
        sortAlertDialog = new AlertDialog.Builder(this).setTitle("Sort by").setAdapter(sortListAdapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	sortBy(item);
            }
        }).create();
         
        // A checked index of -1 starts with no item selected.
        rangeAlertDialog = new AlertDialog.Builder(this).setTitle("Coupons range").setSingleChoiceItems(app.rangeNames, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            	// Picking the current range leaves the dialog open; a new range closes it, reloads
            	// and names the new range in a toast.
            	if(range != item){
            		range = item;
            		
            		dialog.dismiss();
            		reloadMerchants();
					Toast toast = Toast.makeText(getApplicationContext(), 
                            "Range: " + app.rangeNames[item], 
                            Toast.LENGTH_SHORT);
                    toast.show();
            	}
            }
        }).create();
        
        // load Merchants...
        reloadMerchants();
        
    }
    
    
    /** The loading dialog goes with the screen, e.g. when a rotation makes it anew */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Dismissing here keeps the dialog from outliving the destroyed window.
    	progressDialog.dismiss();
    }
    
    /**
     * Runs on the background thread started by reloadMerchants, so it must not touch views
     * directly; it hands off to returnRes instead.
     */
    private void getMerchants(){
        	int meters = 0;

			// range values are in miles
			if(range > 0)
				meters = MyApp.rangeValues[range] * 1609;
				
            // The result replaces the shared list that the menu, the status line and the click
            // handler all read.
            app.merchants = app.getMerchantsSimpleList(sortBy, categoryId, meters);
          runOnUiThread(returnRes);
    }
    
    private final View.OnClickListener mapListener =  new View.OnClickListener() {
        public void onClick(View v) {
            startMap();
        }
    };

    private void startMap() {
        Intent myIntent = new Intent(getApplicationContext(), MerchantsCouponsMapActivity.class);
        // The merchant type travels as an intent extra; the map returns under
        // CHOOSE_MERCHANT_ON_MAP.
        myIntent.putExtra("merchantType", merchantType);
        startActivityForResult(myIntent, CHOOSE_MERCHANT_ON_MAP);
    }
    
    public void onItemClick(AdapterView<?> adapterView, View view, int itemPos, long id) {
		// The row position indexes app.merchants directly, which relies on the list and the
		// adapter rows being in the same order.
		int merchantId = app.merchants.get(itemPos).getId();
		
		// open Merchant Activity
		Intent myIntent = new Intent(getApplicationContext(), MerchantActivity.class);
		myIntent.putExtra("merchantId", merchantId);
		startActivityForResult(myIntent, 0);
    
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
    
 // re-sorts the loaded list or reloads it in a different order
 	public void sortBy(int sort){
 		// Cases 0 and 3 reorder the loaded list in place and rebind a new adapter, while cases 1
 		// and 2 change sortBy and fetch again; any other index does nothing.
 		switch (sort) {
 		
 		case 0:
 			 // nearby
 			 sortBy = "nearby";
 			 // Sorting in place changes app.merchants itself, so the positions used by onItemClick
 			 // follow the new order.
 			 Collections.sort(app.merchants, new DistanceComparator());
	         adapter = new MerchantAdapter(MerchantsActivity.this, R.layout.merchant_row, app.merchants);
	         setListAdapter(adapter);
			 Toast toast = Toast.makeText(getApplicationContext(), 
                     "Sorted by nearest", 
                     Toast.LENGTH_SHORT);
             toast.show();
          	break;
 		case 1:
 			// new
 			sortBy = "new";
 			reloadMerchants();
 			toast = Toast.makeText(getApplicationContext(), 
                         "Sorted by newest", 
                         Toast.LENGTH_SHORT);
            toast.show();
 			break;
 		case 2:
 			// expiring
 			sortBy = "expiring";
 			reloadMerchants();
 			toast = Toast.makeText(getApplicationContext(), 
                         "Sorted by expiration date", 
                         Toast.LENGTH_SHORT);
            toast.show();
 			break;
 		case 3:
 			 // Unlike the other cases, sortBy is left unchanged, so a later reload fetches in the
 			 // previously requested order.
 			 Collections.sort(app.merchants, new CategoryComparator());
	         adapter = new MerchantAdapter(MerchantsActivity.this, R.layout.merchant_row, app.merchants);
	         setListAdapter(adapter);
			 toast = Toast.makeText(getApplicationContext(), 
					 	"Sorted by category", 
                        Toast.LENGTH_SHORT);
             toast.show();
 			break;
          default:
         
 		}
 	}

 	/**
 	 * Orders merchants by ascending category id; Collections.sort is stable, so merchants with the
 	 * same category keep their previous order.
 	 */
 	class CategoryComparator implements Comparator
	  {
			@Override
	         public int compare(Object o1, Object o2)
	         {
				int s1 = ((Merchant)o1).getCategoryId();
	            int s2 = ((Merchant)o2).getCategoryId();
	            if(s1 > s2)
	                return 1;
	            else if(s1 < s2)
	                return -1;
	            return 0;
	         }
	  }
 	
	/**
	 * Orders merchants from nearest to farthest by distance in meters; equal distances compare as
	 * 0.
	 */
	class DistanceComparator implements Comparator
	  {
			@Override
	         public int compare(Object o1, Object o2)
	         {
				double s1 = ((Merchant)o1).getDistanceInMeters();
	            double s2 = ((Merchant)o2).getDistanceInMeters();
	            if(s1 > s2)
	                return 1;
	            else if(s1 < s2)
	                return -1;
	            return 0;
	         }
	  }
 	
 	/**
 	 * Draws each merchant row with a striped background, the category icon, the brand and the
 	 * distance.
 	 */
 	private class MerchantAdapter extends ArrayAdapter<Merchant> {

        /**
         * The same list handed to the superclass, so getView reads the rows the adapter holds.
         */
        private ArrayList<Merchant> items;

        public MerchantAdapter(Context context, int textViewResourceId, ArrayList<Merchant> items) {
                super(context, textViewResourceId, items);
                this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                // A recycled row is reused as is; only a new row is inflated, always from the
                // simple row layout whatever resource id the constructor got.
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)MerchantsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.merchant_row_simple, null);
                }
                Merchant o = items.get(position);
                // coloring rows
                int colorPos = position % MyApp.rowColors.length;
                v.setBackgroundColor(getResources().getColor(MyApp.rowColors[colorPos]));
                // A null entry keeps only the stripe color and shows whatever the reused view last
                // held.
                if (o != null) {
                        ImageView icon = (ImageView) v.findViewById(R.id.icon);
                        TextView txtName = (TextView) v.findViewById(R.id.name);
                        TextView txtDistance = (TextView) v.findViewById(R.id.distance);
                        TextView txtUnits = (TextView) v.findViewById(R.id.units);
                        
                        // Each view is checked because a row layout may leave out any of them.
                        if(icon != null)
                        	icon.setImageResource(app.getCategoryIcon(o.getCategoryId()));
                        if(txtName != null)
                        	txtName.setText(o.getBrand());
                        if(txtDistance != null)
                        	txtDistance.setText(o.getDistance() + " ");
                        if(txtUnits != null){
                        	txtUnits.setText(o.getDistanceUnits() + "");
		                        // A distance given in yards overrides the stripe with a faint red
		                        // (alpha 0x20), marking the merchant as close.
		                        if(o.getDistanceUnits().equals("yards"))
									v.setBackgroundColor(0x20FF0000);
                        }
                }
                return v;
        }

   }
}
