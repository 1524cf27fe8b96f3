package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellazo.qrrewards.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void mainMenuShowsTenRowsAndHelpAndAbout() {
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		ListView list = activity.getListView();
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("Rewards", list.getAdapter().getItem(0));
		assertEquals("About", list.getAdapter().getItem(9));
		android.view.View row = list.getAdapter().getView(3, null, list);
		assertEquals("Events", ((TextView) row.findViewById(R.id.label)).getText().toString());
		assertEquals(R.drawable.menu_icon_calendar, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

		shadowOf(list).performItemClick(8);
		AlertDialog help = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Help", shadowOf(help).getTitle().toString());
		assertTrue(shadowOf(help).getMessage().toString().startsWith("Tap the logo"));
		shadowOf(list).performItemClick(9);
		assertEquals("QR Rewards 1.0", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
	}
}
