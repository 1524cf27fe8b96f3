/*
 * Tests the scanner and the check-in screen. Tapping the logo opens CaptureActivity. The surface
 * callbacks are fired by hand so the camera preview runs, then NV21 frames are built with a QR
 * code's dark modules drawn into the luminance plane and passed to the camera's preview callback.
 * A merchant URL finishes the scanner and starts CheckinActivity with the id as a String extra.
 * The tests then wait for the server's answer and check the message and the counter's digit
 * images.
 */
package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tellazo.qrrewards.R;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class ScanTest extends AppTest {

	@Test
	public void merchantsCodeChecksInAndCountsEachVisit() throws Exception {
		StartActivity main = start();
		CaptureActivity capture = openScanner(main);
		// another kind of code is reported and scanning goes on; a frame without a code is skipped
		show(capture, "hello");
		assertEquals("This is not a merchant's code", ShadowToast.getTextOfLatestToast());
		// A blank frame makes the decoder throw ReaderException, so onPreviewFrame returns early
		// and the toast count stays at one.
		show(capture, null);
		assertEquals(1, ShadowToast.shownToastCount());
		assertNull(shadowOf(capture).getNextStartedActivity());
		assertFalse(capture.isFinishing());

		CheckinActivity checkin = checkIn(capture, "102");
		assertEquals("Welcome to Midtown Books! Your visit is recorded.", text(checkin));
		assertEquals(R.drawable.c1, digit(checkin));
		// the next scan at the same merchant counts one more
		assertEquals(R.drawable.c2, digit(checkIn(openScanner(main), "102")));
	}

	@Test
	public void unknownMerchantShowsServersErrorWithoutCounter() throws Exception {
		// The server answers an error for this id; the screen hides the counter and shows the
		// cross icon.
		CheckinActivity checkin = checkIn(openScanner(start()), "999");
		assertEquals("Unknown merchant", text(checkin));
		assertEquals(View.GONE, checkin.findViewById(R.id.checkInCounter).getVisibility());
		assertEquals(R.drawable.big_x, shadowOf(((ImageView) checkin.findViewById(R.id.imageViewIcon)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void checkInScreenIsUpBeforeTheServerAnswers() throws Exception {
		// The held server blocks each call on the release latch, so the screen can be inspected
		// before any answer arrives.
		holdCalls("{\"status\":\"ok\",\"message\":\"Welcome\",\"count\":\"3\"}");
		CheckinActivity checkin = Robolectric.buildActivity(CheckinActivity.class, new Intent().putExtra("merchantId", "102")).setup().get();
		// setup() returned while the call was still held, so the screen is created without waiting
		// for the server.
		assertEquals("", text(checkin));
		release.countDown();
		waitFor(() -> text(checkin).equals("Welcome"));
		// The held answer's count is "3", so the rightmost digit shows the c3 image.
		assertEquals(R.drawable.c3, digit(checkin));
	}

	/** Taps the logo, lets its animation end and opens the scanner with its preview running */
	static CaptureActivity openScanner(StartActivity main) {
		main.findViewById(R.id.logoImage).performClick();
		// Idling the looper for one second lets the logo's animation end, so that the scanner has
		// been started before follow looks for it.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		CaptureActivity capture = follow(main, CaptureActivity.class);
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
		// The fake surface holder never creates a surface itself, so its callbacks are run here;
		// surfaceCreated sets the preview display and starts the preview.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		// camera is package-private so the test can reach it; it is only set between onResume and
		// onPause.
		assertTrue(shadowOf(capture.camera).isPreviewing());
		return capture;
	}

	/** Scans a merchant's code and opens the check-in screen the scanner starts */
	static CheckinActivity checkIn(CaptureActivity capture, String merchantId) throws Exception {
		// The scanner passes group 1 of its URL pattern as merchantId, and the assertion below
		// expects it to be this trailing id.
		show(capture, "https://example.com/merchant/" + merchantId);
		assertTrue(capture.isFinishing());
		CheckinActivity checkin = follow(capture, CheckinActivity.class);
		assertEquals(merchantId, checkin.getIntent().getStringExtra("merchantId"));
		// Blocks until the server's message fills the text view.
		waitFor(() -> !text(checkin).isEmpty());
		return checkin;
	}

	/** Delivers one NV21 preview frame showing a QR code of the text, or nothing when it is null */
	static void show(CaptureActivity capture, String text) throws Exception {
		Camera.Size size = capture.camera.getParameters().getPreviewSize();
		// An NV21 frame is a full-size luminance plane followed by a half-size chroma plane; for
		// example, 640x480 takes 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 128 is neutral chroma, and the luminance plane is then overwritten with white.
		Arrays.fill(frame, (byte) 128);
		Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
		if (text != null) {
			// The code is encoded at the full frame size, so each of its pixels maps to one
			// luminance byte.
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
			for (int y = 0; y < size.height; y++) {
				for (int x = 0; x < size.width; x++) {
					if (code.get(x, y)) {
						// Only luminance is read by the decoder's PlanarYUVLuminanceSource, so
						// darkening the Y byte is enough to draw a module.
						frame[y * size.width + x] = 0;
					}
				}
			}
		}
		// The shadow calls onPreviewFrame on this thread, so the toast or started activity can be
		// checked right after it returns.
		shadowOf(capture.camera).invokePreviewCallback(frame);
	}

	static String text(CheckinActivity checkin) {
		return ((TextView) checkin.findViewById(R.id.textViewMessage)).getText().toString();
	}

	/** The rightmost digit of the check-in count */
	static int digit(CheckinActivity checkin) {
		// digit_d is the rightmost digit; the resource the drawable was created from identifies
		// the digit it shows.
		return shadowOf(((ImageView) checkin.findViewById(R.id.digit_d)).getDrawable()).getCreatedFromResId();
	}
}
