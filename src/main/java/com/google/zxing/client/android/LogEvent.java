package com.google.zxing.client.android;

/**
 * One check-in or redemption of the user's log.
 */
public class LogEvent {

	private String ts, action;

	public String getTs() {
		return ts;
	}

	public String getAction() {
		return action;
	}
}
