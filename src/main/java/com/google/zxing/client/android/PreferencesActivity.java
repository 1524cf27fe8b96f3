package com.google.zxing.client.android;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.tellazo.qrrewards.R;

/**
 * The user's name, phone number and e-mail address, kept in the default shared preferences.
 */
public class PreferencesActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.preferences);
	}
}
