/*
 * Holds the events answer as one list, created empty on construction.
 */
package com.google.zxing.client.android;

import java.util.ArrayList;

/**
 * The /events answer.
 */
public class Events {

	private ArrayList<Event> events = new ArrayList<Event>();

	public ArrayList<Event> getEvents() {
		return events;
	}
}
