package com.google.zxing.client.android;

/**
 * A merchant's address as the server sends it.
 */
public class Address {

	private String street, city, state, zip;

	public String getStreet() {
		return street;
	}

	public String getCity() {
		return city;
	}

	public String getState() {
		return state;
	}

	public String getZip() {
		return zip;
	}

	/** For example "1 Main St<br/>Springfield, IL 62701" */
	public String getTwoLineFullAddressInHTML() {
		return street + "<br/>" + city + ", " + state + " " + zip;
	}
}
