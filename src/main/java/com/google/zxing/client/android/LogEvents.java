package com.google.zxing.client.android;

import java.util.ArrayList;

/**
 * The /subscriber/log answer, newest first.
 */
public class LogEvents {

	private ArrayList<LogEvent> items;

	public ArrayList<LogEvent> getItems() {
		return items;
	}
}
