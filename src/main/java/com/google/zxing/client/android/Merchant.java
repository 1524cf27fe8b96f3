package com.google.zxing.client.android;

import java.util.ArrayList;

/**
 * A merchant as the server sends it, with its distance from the posted position and its coupons.
 */
public class Merchant {

	/** Meters in a mile, and yards in a meter */
	private static final double MILE = 1609.344, YARDS = 1.0936133;

	private int id;
	private String name, brand;
	private int categoryId;
	private Address address;
	private String phone, website, description, logo, photo;
	private double latitude, longitude, distanceInMeters;
	private ArrayList<Coupon> coupons;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getBrand() {
		return brand;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public Address getAddress() {
		return address;
	}

	public String getPhone() {
		return phone;
	}

	public String getWebsite() {
		return website;
	}

	public String getDescription() {
		return description;
	}

	public String getLogo() {
		return logo;
	}

	public String getPhoto() {
		return photo;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getDistanceInMeters() {
		return distanceInMeters;
	}

	public ArrayList<Coupon> getCoupons() {
		return coupons;
	}

	/** Whole yards under a mile, else miles with one decimal: "350" or "2.4" */
	public String getDistance() {
		if (distanceInMeters < MILE) {
			return Math.round(distanceInMeters * YARDS) + "";
		}
		return String.format("%.1f", distanceInMeters / MILE);
	}

	public String getDistanceUnits() {
		return distanceInMeters < MILE ? "yards" : "miles";
	}

	/** For example "<b>3</b> coupons" */
	public String getCouponCountHTMLText() {
		int count = coupons.size();
		return "<b>" + count + "</b> coupon" + (count == 1 ? "" : "s");
	}

	public boolean hasNewCoupon() {
		for (Coupon coupon : coupons) {
			if (coupon.isNew()) {
				return true;
			}
		}
		return false;
	}
}
