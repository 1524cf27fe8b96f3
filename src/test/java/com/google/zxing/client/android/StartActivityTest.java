package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellazo.qrrewards.R;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartActivityTest extends AppTest {

	@Test
	public void mainMenuShowsTenRowsAndHelpAndAbout() {
		setPhone(PHONE);
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		ListView list = activity.getListView();
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("Rewards", list.getAdapter().getItem(0));
		assertEquals("About", list.getAdapter().getItem(9));
		View row = list.getAdapter().getView(3, null, list);
		assertEquals("Events", ((TextView) row.findViewById(R.id.label)).getText().toString());
		assertEquals(R.drawable.menu_icon_calendar, shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());

		shadowOf(list).performItemClick(8);
		AlertDialog help = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Help", shadowOf(help).getTitle().toString());
		assertTrue(shadowOf(help).getMessage().toString().startsWith("Tap the logo"));
		shadowOf(list).performItemClick(9);
		assertEquals("QR Rewards 1.0", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void countsComeFromStatusForThePosition() {
		setPhone(PHONE);
		ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
		moveTo(LAT, LON);
		// back from a sub-screen, the counts are asked again for the new position
		controller.pause().resume();
		ListView list = controller.get().getListView();
		String[] counts = new String[3], news = new String[3];
		for (int i = 0; i < 3; i++) {
			View row = list.getAdapter().getView(i, null, list);
			counts[i] = ((TextView) row.findViewById(R.id.coupons)).getText().toString();
			TextView badge = (TextView) row.findViewById(R.id.coupons_new);
			news[i] = badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "-";
		}
		assertEquals("5 3 2", String.join(" ", counts));
		assertEquals("2 1 1", String.join(" ", news));
		assertEquals(View.GONE, list.getAdapter().getView(3, null, list).findViewById(R.id.coupons).getVisibility());
	}
}
