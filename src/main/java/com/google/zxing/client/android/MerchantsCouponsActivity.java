/*
 * Lists the merchants for one coupon type, chosen by the "merchantType" extra, and lets the user
 * filter by range and category, re-sort the list, open a merchant's coupons or switch to a map.
 * onCreate builds three option dialogs and then calls reloadMerchants. reloadMerchants clears the
 * list, shows a progress dialog and fetches through getMerchants on a background thread. returnRes
 * then runs on the UI thread to fill the adapter and the status line. The fields range, categoryId
 * and sortBy are the state each fetch reads, and app.merchants is the shared list that item clicks
 * and the map screen also read.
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

public final class MerchantsCouponsActivity extends ListActivity  implements AdapterView.OnItemClickListener {
	
	/**
	 * Shown by reloadMerchants while a fetch runs, and dismissed by returnRes when the fetch ends
	 * and by onDestroy.
	 */
	private ProgressDialog m_ProgressDialog = null;
	public MyApp app;
	private MerchantAdapter m_adapter;
	private Runnable viewMerchants;
	private AlertDialog rangeAlertDialog;
	private AlertDialog sortAlertDialog;
	private AlertDialog categoryAlertDialog;
	private ListAdapter categoryListAdapter;
	private ListAdapter sortListAdapter;
	
	/**
	 * The order key passed to app.getMerchants; only sortBy cases 0, 1 and 2 change it.
	 */
	private String sortBy = "nearby";
	/**
	 * Request code for the map screen; onActivityResult below ignores any result.
	 */
	public static final int CHOOSE_MERCHANT_ON_MAP = 1000;

	/**
	 * Menu item ids; onOptionsItemSelected maps each one to the dialog built in onCreate.
	 */
	private static final int MENU_RANGE = Menu.FIRST;
	private static final int MENU_SORT = Menu.FIRST + 1;
	private static final int MENU_CATEGORY = Menu.FIRST + 2;

	/**
	 * Set from the intent extra; it picks the header, and it is passed to every fetch and to the
	 * map screen.
	 */
	private String merchantType = null;

	/**
	 * Builds text such as "3 merchants within" plus the label at index range of app.rangeNames;
	 * the "s" is appended only when the count is not 1, so 0 gives "0 merchants" and 1 gives "1
	 * merchant".
	 */
	public void showStatusBarInfo(){
		TextView textInfo = (TextView) findViewById(R.id.info);
					
		int totalMerchants = app.merchants.size();
		textInfo.setText(Html.fromHtml("<b>" + totalMerchants +  "</b> merchant") ); 
		if ( totalMerchants != 1) { textInfo.append("s"); } 

		textInfo.append( Html.fromHtml("&nbsp;within <b>" + app.rangeNames[range] + "</b>") );
		
	}
	
	/**
	 * Must run on the UI thread, because it swaps the list adapter and shows the progress dialog;
	 * only the fetch itself runs on the separate thread.
	 */
	public void reloadMerchants(){
		
		// create a new adapter to clear the listview
		app.merchants = new ArrayList<Merchant>();
		// The adapter keeps this empty list, not the list the fetch later assigns to
		// app.merchants, so returnRes has to copy the results into it one by one.
		m_adapter = new MerchantAdapter(this, R.layout.merchant_row, app.merchants);
		setListAdapter(m_adapter);

		// load merchants in the background while the loading dialog is shown
		viewMerchants = new Runnable(){
			public void run() {
				getMerchants();
			}
		};
		Thread thread =  new Thread(null, viewMerchants, "LoadingMerchants");
		thread.start();

		m_ProgressDialog = ProgressDialog.show(MerchantsCouponsActivity.this, "",
				getString(R.string.app_loading), true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		menu.add(Menu.NONE, MENU_RANGE, Menu.NONE, R.string.coupon_menu_range).setIcon(R.drawable.icon_range);
		menu.add(Menu.NONE, MENU_SORT, Menu.NONE, R.string.coupon_menu_sort).setIcon(R.drawable.icon_sort);
		menu.add(Menu.NONE, MENU_CATEGORY, Menu.NONE, R.string.coupon_menu_category).setIcon(R.drawable.icon_wallet);


		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Sorting is offered only when there are merchants to sort.
		menu.findItem(MENU_SORT).setVisible(app.merchants.size() != 0);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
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
		// Must be requested before setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// utility methods for all classes
		app = (MyApp) this.getApplicationContext();

		setContentView(R.layout.merchant_list);

		Bundle extras = getIntent().getExtras();
		// Without extras there is no type to show, so the screen closes before any view setup or
		// fetch.
		if (extras != null) {
			merchantType = extras.getString("merchantType");
		} else {
			finish();
			return;
		}

		ImageView icon = (ImageView) findViewById(R.id.icon);
		ImageView iconMap = (ImageView) findViewById(R.id.mapIcon);
		TextView title = (TextView) findViewById(R.id.title);
		TextView description = (TextView) findViewById(R.id.description);
		
		// Each of the three known types shows its matching entry of app.MenuItems and resets range
		// to index 0, which getMerchants treats as unlimited; an unknown type leaves the header
		// unset and keeps the default range of 4.
		if (merchantType.equals( getString(R.string.coupon_type_a ))){
			icon.setImageResource(app.MenuItems[0].getIcon());
			title.setText(app.MenuItems[0].getName());
			description.setText(app.MenuItems[0].getDescription());
			range = 0;
		} else if (merchantType.equals( getString(R.string.coupon_type_b))){
			icon.setImageResource(app.MenuItems[1].getIcon());
			title.setText(app.MenuItems[1].getName());
			description.setText(app.MenuItems[1].getDescription());
			range = 0;
		} else if (merchantType.equals(getString(R.string.coupon_type_c))){
			icon.setImageResource(app.MenuItems[2].getIcon());
			title.setText(app.MenuItems[2].getName());
			description.setText(app.MenuItems[2].getDescription());
			range = 0;
		}
		description.setVisibility(View.VISIBLE);

		
		ListView merchantsList = getListView();
		merchantsList.setOnItemClickListener(this);
	    iconMap.setOnClickListener(mapListener);
	    

		// Both list adapters draw each entry's icon to the left of its text, 8 pixels away, by
		// taking the same position from the array the adapter was given.
		categoryListAdapter = new ArrayAdapter<CategoryItem>(this,
				android.R.layout.select_dialog_item, android.R.id.text1,
				app.CategoryItems) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				
				tv.setCompoundDrawablePadding(8);
				tv.setCompoundDrawablesWithIntrinsicBounds(app.CategoryItems[position].getDarkIcon(), 0, 0, 0);
						
				return v;
			}
		};

		sortListAdapter = new ArrayAdapter<CategoryItem>(this,
				android.R.layout.select_dialog_item, android.R.id.text1,
				app.SortItems) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = (TextView) v.findViewById(android.R.id.text1);
				
				tv.setCompoundDrawablePadding(8);
				tv.setCompoundDrawablesWithIntrinsicBounds(app.SortItems[position].getIcon(), 0, 0, 0);
						
				return v;
			}
		};
		
		//build the category menu
		categoryAlertDialog = new AlertDialog.Builder(MerchantsCouponsActivity.this)
				.setTitle("Category")
				.setAdapter(categoryListAdapter,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								// Picking the current category does nothing; any other pick
								// refetches the list with the new category.
								if ( categoryId != item ){
									categoryId = item;									
									reloadMerchants();
								 }
								
							}
						}).create();

		// Sort list
		sortAlertDialog = new AlertDialog.Builder(MerchantsCouponsActivity.this)
				.setTitle("Sort by")
				.setAdapter(sortListAdapter,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								sortBy(item);
							}
						}).create();

		// Ranges menu
		rangeAlertDialog = new AlertDialog.Builder(
				MerchantsCouponsActivity.this).setTitle("Coupons range")
				.setSingleChoiceItems(app.rangeNames, -1,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								// Reselecting the current range neither closes the dialog nor
								// reloads; -1 above leaves no entry preselected.
								if (range != item) {
									range = item;
									dialog.dismiss();
									reloadMerchants();
									Toast toast = Toast
											.makeText(
													getApplicationContext(),
													"Range: "
															+ app.rangeNames[item],
													Toast.LENGTH_SHORT);
									toast.show();									
								}

							}

						}).create();

		// First fetch, run once the dialogs exist, because returnRes and the menu rely on them.
		reloadMerchants();
	}
	
	/** The loading dialog goes with the screen, e.g. when a rotation makes it anew */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_ProgressDialog.dismiss();
	}
	
	/**
	 * Runs on the LoadingMerchants thread, so it only touches data and passes all view work to
	 * returnRes through runOnUiThread.
	 */
	private void getMerchants(){
		// range index 0 means no distance limit; otherwise miles converted to meters
		int meters = 0;
		// For example, if MyApp.rangeValues[range] were 5, meters would be 5 * 1609 = 8045.
		if (range > 0 ) { meters = MyApp.rangeValues[range] * 1609; }
		app.merchants = app.getMerchants(merchantType, sortBy, categoryId, meters);	
		runOnUiThread(returnRes);
	}
	
	/**
	 * Adds each fetched merchant to the adapter in order, which keeps adapter positions equal to
	 * app.merchants indices for onItemClick. An empty result shows a toast instead. In both cases
	 * the status line is redrawn and the progress dialog closed.
	 */
	private Runnable returnRes = new Runnable() {
		public void run() {
			if(app.merchants != null && app.merchants.size() > 0){
				m_adapter.notifyDataSetChanged();
				for(int i=0;i<app.merchants.size();i++){
					m_adapter.add(app.merchants.get(i));
				}
			}else{
				app.CustomToast("Sorry, the list is empty.", findViewById(R.id.toast_layout_root), R.layout.toast_alert);
			}
			
			showStatusBarInfo();
			m_ProgressDialog.dismiss();
			m_adapter.notifyDataSetChanged();
		}
	};
	
	private final View.OnClickListener mapListener = new View.OnClickListener() {
		public void onClick(View view) { startMap();  }
	};
	
	private void startMap() {
	
		Intent myIntent = new Intent(getApplicationContext(), MerchantsCouponsMapActivity.class);
		myIntent.putExtra("merchantType", merchantType);
		startActivityForResult(myIntent, CHOOSE_MERCHANT_ON_MAP);

	}

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int itemPos,
			long id) {

		// The first coupon is read before branching, so every listed merchant needs at least one
		// coupon.
		int totalCoupons = app.merchants.get(itemPos).getCoupons().size();
		int merchantId = app.merchants.get(itemPos).getId();
		int couponId = app.merchants.get(itemPos).getCoupons().get(0).getId();

		app.setMerchant(app.merchants.get(itemPos));

		Intent myIntent;
		// With several coupons it opens the coupon list, which reads the merchant stored by
		// app.setMerchant; with one coupon it opens that coupon directly by ids at position 0.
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}
	
	/**
	 * Chosen category position, passed to each fetch; 0 until the user picks one.
	 */
	private int categoryId = 0;
	/**
	 * Index into app.rangeNames and MyApp.rangeValues; stays 4 unless onCreate matches a known
	 * type.
	 */
	private int range = 4;



	/**
	 * Cases 0 and 3 reorder the loaded list in memory and bind a fresh adapter to it. Cases 1 and
	 * 2 change sortBy and refetch. Case 3 leaves sortBy as it was, so a later reload uses the
	 * earlier order key.
	 */
	public void sortBy(int sort) {
		switch (sort) {

		case 0:
			
			// reload items
			sortBy = "nearby";
			Collections.sort(app.merchants, new DistanceComparator());
			m_adapter = new MerchantAdapter(MerchantsCouponsActivity.this,
					R.layout.merchant_row, app.merchants);
			setListAdapter(m_adapter);
			
			Toast toast = Toast.makeText(getApplicationContext(), "Sorted by nearest",
					Toast.LENGTH_SHORT);
			toast.show();
			
			break;
		case 1:
			sortBy = "new";
			reloadMerchants();
			toast = Toast.makeText(getApplicationContext(), "Sorted by newest",
					Toast.LENGTH_SHORT);
			toast.show();

			break;
		case 2:
			sortBy = "expiring";
			reloadMerchants();

			toast = Toast.makeText(getApplicationContext(),
					"Sorted by expiration date", Toast.LENGTH_SHORT);
			toast.show();
			break;
		case 3:
			Collections.sort(app.merchants, new CategoryComparator());
			m_adapter = new MerchantAdapter(MerchantsCouponsActivity.this, R.layout.merchant_row, app.merchants);
			setListAdapter(m_adapter);

			toast = Toast.makeText(getApplicationContext(),
					"Sorted by category", Toast.LENGTH_SHORT);
			toast.show();

		}
	}


	// distance
	class DistanceComparator implements Comparator {
	    /**
	     * Ascending by distance; equal distances compare as 0, and since Collections.sort is
	     * stable they keep their order.
	     */
	    public int compare(Object o1, Object o2) {
	        double s1 = ((Merchant) o1).getDistanceInMeters();
	        double s2 = ((Merchant) o2).getDistanceInMeters();
	        return (s1 > s2 ? 1 : (s1 < s2 ? -1 : 0));
	    }
	}

	// category
	class CategoryComparator implements Comparator {
	    /**
	     * Ascending by category id, so ids 3, 1, 3 sort to 1, 3, 3.
	     */
	    public int compare(Object o1, Object o2) {
	        int s1 = ((Merchant) o1).getCategoryId();
	        int s2 = ((Merchant) o2).getCategoryId();
	        return (s1 > s2 ? 1 : (s1 < s2 ? -1 : 0));
	    }
	}


	/**
	 * Renders one row per merchant; items is the same list given to the superclass, so merchants
	 * added through add show up here.
	 */
	private class MerchantAdapter extends ArrayAdapter<Merchant> {
		private ArrayList<Merchant> items;

		public MerchantAdapter(Context context, int textViewResourceId, ArrayList<Merchant> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			// Reuses a recycled row when one is given and inflates a new one only otherwise.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.merchant_row, null);
			}
			
			Merchant o = items.get(position);
			
			// Row colors cycle through MyApp.rowColors; with two colors, positions 0, 2 and 4
			// share the first color.
			v.setBackgroundColor(getResources().getColor(MyApp.rowColors[position%MyApp.rowColors.length]));

			if (o != null) {
				ImageView icon = (ImageView) v.findViewById(R.id.icon);
				ImageView iconNew = (ImageView) v.findViewById(R.id.iconNew);

				TextView txtName = (TextView) v.findViewById(R.id.name);
				TextView txtDistance = (TextView) v.findViewById(R.id.distance);
				TextView txtUnits = (TextView) v.findViewById(R.id.units);
				TextView txtCoupons = (TextView) v.findViewById(R.id.coupons);
				
				if (iconNew != null) {if (o.hasNewCoupon()){iconNew.setVisibility(View.VISIBLE);}else{iconNew.setVisibility(View.GONE);}             }
				if (icon != null) {
					icon.setImageResource(app.getCategoryIcon(o.getCategoryId()));
				}
				if (txtName != null) {
					txtName.setText(o.getBrand());
				}
				if (txtDistance != null) {
					txtDistance.setText(o.getDistance() + " ");
				}
				if (txtUnits != null) {
					txtUnits.setText( ""+ o.getDistanceUnits());
					// Merchants measured in yards get a translucent red background (alpha 0x20) in
					// place of the cycled color.
					if (o.getDistanceUnits().equals("yards")){
						v.setBackgroundColor(0x20FF0000);
					}
				}
				if (txtCoupons != null) {
					txtCoupons.setText(o.getCoupons().size() + "");
				}
			}
			return v;
		}
	}
}
