/*
 * Robolectric tests of the Google features reached through the page's bridge: sign-in, the Drive
 * picker, Analytics hits, and the behaviour when Play services are absent. Each test starts
 * MainActivity with the helpers in MainActivityTest, calls a WebAppInterface method, and checks
 * the javascript: call that reaches the WebView or the lines logged under GoogleAnalytics.
 * installPlayServices must run before the activity starts for the Play services paths; without it
 * the activity shows its error dialog.
 */
package com.braberen.manageitapp;

import static com.braberen.manageitapp.MainActivityTest.await;
import static com.braberen.manageitapp.MainActivityTest.bridge;
import static com.braberen.manageitapp.MainActivityTest.doCallbackArguments;
import static com.braberen.manageitapp.MainActivityTest.installPlayServices;
import static com.braberen.manageitapp.MainActivityTest.loaded;
import static com.braberen.manageitapp.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;

import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.OpenFileActivityBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GoogleTest {

	/** The screen that the activity starts for a result, as sign-in does from a background thread. */
	static ShadowActivity.IntentForResult nextScreen(MainActivity activity) throws Exception {
		// Sign-in starts its screen from another thread, so await keeps running the main looper
		// until a started activity shows up instead of checking only once.
		return await(() -> shadowOf(activity).getNextStartedActivityForResult());
	}

	@Test
	public void signInHandsTheServerAuthCodeToTheCallbackAfterARetry() throws Exception {
		installPlayServices();
		MainActivity activity = start(new Intent()).get();
		bridge(activity).googleSignIn(5);

		// The first sign-in attempt is cancelled, and the test expects the app to start the
		// sign-in screen again rather than report an error.
		ShadowActivity.IntentForResult signIn = nextScreen(activity);
		assertEquals(MainActivity.GOOGLE_SIGNIN, signIn.requestCode);
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);

		signIn = nextScreen(activity);
		shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("serverAuthCode", "4/code"));
		// callbackId 5 matches the id passed to googleSignIn, err is null, data is the
		// serverAuthCode extra, and the trailing true is the call's second argument.
		assertEquals("{\"callbackId\":5,\"err\":null,\"data\":\"4\\/code\"}, true", doCallbackArguments(loaded(activity)));
	}

	@Test
	public void drivePickerHandsThePickedFileToTheCallback() {
		installPlayServices();
		MainActivity activity = start(new Intent()).get();
		bridge(activity).showGoogleDrivePicker(9);
		// Running the looper lets onConnected launch the picker before the intent-sender request
		// is checked.
		loaded(activity);
		assertEquals(MainActivity.GOOGLE_PICKER_REQUEST_OPEN_FILE, shadowOf(activity).getLastIntentSenderRequest().requestCode);

		// The parcel yields a DriveId whose id the callback is expected to report as "file-1".
		Parcel parcel = Parcel.obtain();
		parcel.writeString("file-1");
		parcel.setDataPosition(0);
		DriveId picked = DriveId.CREATOR.createFromParcel(parcel);
		activity.onActivityResult(MainActivity.GOOGLE_PICKER_REQUEST_OPEN_FILE, Activity.RESULT_OK,
				new Intent().putExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID, picked));
		assertEquals("javascript:android.doCallback('{\"callbackId\":9,\"err\":null,\"data\":{\"id\":\"file-1\"}}', true)",
				loaded(activity));
	}

	@Test
	public void analyticsHitsCarryWhatWasSet() {
		installPlayServices();
		WebAppInterface android = bridge(start(new Intent()).get());
		android.setUserId("u-7");
		android.trackScreen("lists");
		android.trackEvent("task", "create", "from list");

		// Log entry 0 is the opened_app screen hit sent on start, so the hits made here are
		// entries 1 and 2.
		String screen = ShadowLog.getLogsForTag("GoogleAnalytics").get(1).msg;
		assertTrue(screen, screen.contains("&cd=lists") && screen.contains("&t=screenview") && screen.contains("&uid=u-7"));
		String event = ShadowLog.getLogsForTag("GoogleAnalytics").get(2).msg;
		assertTrue(event, event.contains("&ea=create") && event.contains("&ec=task") && event.contains("&el=from list"));
		// The event hit carries the app name but not the screen name set before it, so a screen
		// name does not stay attached to later hits.
		assertTrue(event, event.contains("&an=Task It - Android") && !event.contains("&cd="));
	}

	@Test
	public void withoutPlayServicesTheDialogShowsAndSignInAndAnalyticsFail() throws Exception {
		MainActivity activity = start(new Intent()).get();
		// With no Play services package installed, starting the activity shows an alert dialog.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		bridge(activity).trackEvent("task", "create", null);
		// No Analytics hit is logged at all, not even the opened_app screen view.
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").isEmpty());

		bridge(activity).googleSignIn(6);
		String callback = doCallbackArguments(loaded(activity));
		// Sign-in fails at once and passes the connection's SERVICE_MISSING result to the callback
		// as err.
		assertTrue(callback, callback.startsWith("{\"callbackId\":6,\"err\":\"ConnectionResult{statusCode=SERVICE_MISSING"));
	}
}
