package com.google.zxing.client.android;

/**
 * One of today's events at a merchant; dates are "yyyy-MM-dd HH:mm:ss".
 */
public class Event {

	private String title, description, startDate, endDate;
	private Merchant merchant;

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public Merchant getMerchant() {
		return merchant;
	}
}
