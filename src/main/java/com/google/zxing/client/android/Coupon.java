package com.google.zxing.client.android;

/**
 * A merchant's coupon as the server sends it; locked and requiredCheckinsToUnlock are for the
 * posting phone.
 */
public class Coupon {

	private int id;
	private String title, description, expirationDate;
	/** Coupons left, or null when unlimited; a String, so that TextView.setText shows it */
	private String count;
	private boolean locked;
	private int requiredCheckinsToUnlock;
	private String picture, code, codePicture;
	private boolean isNew;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getExpirationDate() {
		return expirationDate;
	}

	public String getCount() {
		return count;
	}

	public boolean isLocked() {
		return locked;
	}

	public int getRequiredCheckinsToUnlock() {
		return requiredCheckinsToUnlock;
	}

	public String getPicture() {
		return picture;
	}

	public String getCode() {
		return code;
	}

	public String getCodePicture() {
		return codePicture;
	}

	public boolean isNew() {
		return isNew;
	}
}
