/*
 * Shows the merchant held by the application object (name, address, phone, website, distance and
 * coupon count) above a list of that merchant's coupons, and opens CouponActivity for a tapped
 * coupon. onCreate fills the header views once. onResume calls reloadCoupons, so the list is
 * rebuilt from the merchant's coupon list each time the screen comes back to the front. The inner
 * adapter draws its rows from the same list that onItemClick indexes, so a row position is also a
 * coupon position.
 */
package com.google.zxing.client.android;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tellazo.qrrewards.R;

import java.util.List;

/**
 * Merchant Coupons activity
 * 
 */
public final class CouponsActivity extends ListActivity implements
		AdapterView.OnItemClickListener {

	/** Stores application level setttings and utilities */
	private MyApp app;
	/**
	 * Replaced by a new adapter on each reloadCoupons call with coupons; left as it was when there
	 * are none.
	 */
	private CouponAdapter adapter;

	@Override
	protected void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		// requestWindowFeature must run before setContentView, otherwise Android throws; here it
		// drops the window title bar.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Get application level settings
		app = (MyApp) getApplicationContext();

		setTitle("Coupons");
		setContentView(R.layout.merchant_coupons_list);

		// Most views below are null-checked, so the layout may leave them out; the two info views
		// are used without a check, so the layout must contain them.
		TextView header = (TextView) findViewById(R.id.header);
		TextView address = (TextView) findViewById(R.id.address);
		TextView phone = (TextView) findViewById(R.id.phone);
		TextView website = (TextView) findViewById(R.id.website);
		TextView infoLeft = (TextView) findViewById(R.id.info_left);
		TextView infoRight = (TextView) findViewById(R.id.info_right);

		if (header != null) {
			header.setText(app.getMerchant().getName());
		}

		if (address != null) {
			// Html.fromHtml turns the address's two-line HTML into styled text.
			address.setText(Html.fromHtml(app.getMerchant().getAddress()
					.getTwoLineFullAddressInHTML()));
		}

		if (phone != null) {
			// A missing phone or website hides its view with GONE, so it takes no space.
			if (app.getMerchant().getPhone() != null) {
				phone.setText(app.getMerchant().getPhone());
			} else {
				phone.setVisibility(View.GONE);
			}
		}

		if (website != null) {
			if (app.getMerchant().getWebsite() != null) {
				website.setText(app.getMerchant().getWebsite());
			} else {
				website.setVisibility(View.GONE);
			}
		}

		// Bold distance then units, e.g. 2.5 and "mi" give "<b>2.5</b> mi".
		infoLeft.setText(Html.fromHtml("<b>" + app.getMerchant().getDistance()
				+ "</b> " + app.getMerchant().getDistanceUnits()));
		infoRight.setText(Html.fromHtml(app.getMerchant()
				.getCouponCountHTMLText()));

		ListView couponsList = getListView();
		couponsList.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloading here rather than in onCreate means returning from CouponActivity redraws the
		// list from the merchant's current coupons.
		reloadCoupons();
	}

	public void reloadCoupons() {

		// A null list and an empty list are handled alike: no new adapter is set and a "No
		// coupons" alert is shown instead.
		if (app.getMerchant().getCoupons() != null
				&& app.getMerchant().getCoupons().size() > 0) {

			adapter = new CouponAdapter(this, R.layout.coupon_row, app
					.getMerchant().getCoupons());
			setListAdapter(adapter);
		} else {
			// The merchant has no coupons
			app.simpleAlertDialog("No coupons", this);
		}
	}

	/**
	 * itemPos indexes getCoupons() directly, which holds because the adapter was built on that
	 * same list; merchant id, coupon id and position go to CouponActivity as extras.
	 */
	public void onItemClick(AdapterView<?> arg0, View arg1, int itemPos,
			long arg3) {

		Intent myIntent = new Intent(getApplicationContext(),
				CouponActivity.class);
		myIntent.putExtra("merchantId", app.getMerchant().getId());
		myIntent.putExtra("couponId", app.getMerchant().getCoupons().get(
				itemPos).getId());
		myIntent.putExtra("couponPos", itemPos);
		startActivityForResult(myIntent, 0);
	}

	private class CouponAdapter extends ArrayAdapter<Coupon> {

		private List<Coupon> items;

		public CouponAdapter(Context context, int textViewResourceId,
				List<Coupon> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused; a new row is inflated only when the list supplies
			// none.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.coupon_row, null);
			}
			Coupon o = items.get(position);

			// Row colours cycle through MyApp.rowColors; with two colours, positions 0, 2 and 4
			// get the first and 1 and 3 the second.
			v.setBackgroundColor(getResources().getColor(
					MyApp.rowColors[position % MyApp.rowColors.length]));

			if (o != null) {

				TextView txtTitle = (TextView) v.findViewById(R.id.title);
				TextView txtInfo = (TextView) v.findViewById(R.id.info);
				TextView txtCoupons = (TextView) v.findViewById(R.id.coupons);

				if (txtTitle != null) {
					txtTitle.setText(o.getTitle());
				}

				if (txtInfo != null) {
					// The expiry line is the resource string, a space and the date, or the
					// no-expiration string when there is no date.
					if (o.getExpirationDate() != null) {
						txtInfo.setText(getString(R.string.app_expires_on)
								+ " " + o.getExpirationDate());
					} else {
						txtInfo.setText(getString(R.string.app_noexpiration));
					}
				}

				if (txtCoupons != null) {

					// A missing count uses INVISIBLE rather than GONE, so the view keeps its space
					// and rows keep the same layout.
					if (o.getCount() != null) {
						txtCoupons.setText(o.getCount());
						txtCoupons.setVisibility(View.VISIBLE);
					} else {
						txtCoupons.setVisibility(View.INVISIBLE);
					}
				}
			}

			return v;
		}
	}
}
