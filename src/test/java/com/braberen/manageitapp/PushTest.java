/*
 * Robolectric tests of GCM: registration set off by page loads, and messages that arrive as
 * broadcasts and become notifications. Before each test the activity is started, its account is
 * set to account1 through backendGcmAssociationCallback, and it is paused, so the app is in the
 * background when messages come. receive sends the broadcast, lets GcmBroadcastReceiver run and
 * then runs the GcmIntentService it started, and registrationSent waits until the page has been
 * handed a registration id.
 */
package com.braberen.manageitapp;

import static com.braberen.manageitapp.MainActivityTest.await;
import static com.braberen.manageitapp.MainActivityTest.bridge;
import static com.braberen.manageitapp.MainActivityTest.loaded;
import static com.braberen.manageitapp.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	Application app = RuntimeEnvironment.getApplication();
	ActivityController<MainActivity> controller;
	WebAppInterface android;
	NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void startAndLeaveTheApp() {
		controller = start(new Intent());
		android = bridge(controller.get());
		// Messages are later filtered by this account id, and the pause takes the activity out of
		// the foreground, where messages are dropped.
		android.backendGcmAssociationCallback("account1");
		controller.pause();
	}

	/** Sends a GCM message to the app as Play services would, and runs the service that it starts. */
	void receive(String id, String accountId, String message) throws Exception {
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", id)
				.putExtra("accountId", accountId).putExtra("message", message).putExtra("affectedModels", "task-" + id);
		// The broadcast is ordered because the receiver sets a result code; idling the looper
		// delivers it.
		app.sendOrderedBroadcast(gcm, null);
		shadowOf(Looper.getMainLooper()).idle();
		// Robolectric records the started service without running it, so runService creates it and
		// handles the intent itself.
		runService(shadowOf(app).getNextStartedService());
	}

	void runService(Intent started) {
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// onHandleIntent runs on the test thread, so the service's work is finished when receive
		// returns.
		Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
	}

	/** Advances the clock until the page has been handed a registration id, and returns the call. */
	String registrationSent() throws Exception {
		// Registration runs off the main thread, so the WebView's URL is polled until it is the
		// sendGcmRegistrationIdToBackend call.
		return await(() -> {
			String url = loaded(controller.get());
			return url.startsWith("javascript:android.sendGcmRegistrationIdToBackend") ? url : null;
		});
	}

	@Test
	public void pageLoadRegistersAndHandsTheIdToThePage() throws Exception {
		// The first page load, with no stored id, starts registration.
		android.onPageLoad();
		String sent = registrationSent();
		String id = android.getCurrentGcmRegistrationId();
		assertTrue(!id.isEmpty());
		assertEquals("javascript:android.sendGcmRegistrationIdToBackend(\"" + id + "\");", sent);

		// Until the backend confirms it, each page load sends the id again.
		controller.get().mWebView.loadUrl("about:blank");
		android.onPageLoad();
		assertEquals("javascript:android.sendGcmRegistrationIdToBackend(\"" + id + "\");", loaded(controller.get()));
		android.backendGcmRegistrationCallback(true);
		controller.get().mWebView.loadUrl("about:blank");
		android.onPageLoad();
		// Once the backend has confirmed, a page load sends nothing and the WebView keeps
		// about:blank.
		assertEquals("about:blank", loaded(controller.get()));

		// A new app version registers again.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		assertEquals("", android.getCurrentGcmRegistrationId());
		android.onPageLoad();
		registrationSent();
		// Registering again yields a different id.
		assertNotEquals(id, android.getCurrentGcmRegistrationId());
	}

	@Test
	public void registrationRetriesUntilTheNetworkIsBack() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = cm.getActiveNetworkInfo();
		// With no active network, registration must not complete while 10 seconds of looper time
		// pass (20 rounds of 500 ms).
		shadowOf(cm).setActiveNetworkInfo(null);
		android.onPageLoad();
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Thread.sleep(20);
		}
		assertEquals("", android.getCurrentGcmRegistrationId());

		shadowOf(cm).setActiveNetworkInfo(connected);
		// Restoring the network lets the pending retry register and send the new id.
		assertTrue(registrationSent().contains(android.getCurrentGcmRegistrationId()));
	}

	@Test
	public void messagesShowOneNotificationThatOpensTheirObject() throws Exception {
		receive("1", "account1", "Report is due");
		// Notifications are posted under id 1; a single message shows its own text and opens its
		// object through the goToObj extra taken from affectedModels.
		Notification shown = shadowOf(notifications).getNotification(1);
		assertEquals("Report is due", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("task-1", shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("goToObj"));

		receive("2", "account1", "Meeting moved");
		// A second message replaces the notification under the same id instead of adding one, now
		// listing both lines and opening the notifications dialog.
		assertEquals(1, shadowOf(notifications).size());
		shown = shadowOf(notifications).getNotification(1);
		assertEquals(2, shown.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
		assertTrue(shadowOf(shown.contentIntent).getSavedIntent().getBooleanExtra("showNotificationsDlg", false));
		// Both messages are also kept in the stored list that MainActivity clears on start.
		assertEquals(2, GcmUtils.getNotifications(app).length());
	}

	@Test
	public void repeatsOtherAccountsAndMessagesWhileInFrontAreDropped() throws Exception {
		// Only this first message is expected to produce a notification: the repeat has the same
		// id, account2 and null are not the associated account, and the last arrives while the
		// activity is resumed.
		receive("1", "account1", "Report is due");
		receive("1", "account1", "Report is due");
		receive("2", "account2", "Not yours");
		receive("3", null, "For no account");
		controller.resume();
		receive("3", "account1", "Seen in the app");
		assertEquals(1, GcmUtils.getNotifications(app).length());
		assertEquals("Report is due",
				shadowOf(notifications).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void clearingTheNotificationClearsTheStoredMessages() throws Exception {
		receive("1", "account1", "Report is due");
		// Sending the notification's delete intent starts the service again, which is run here as
		// a received message would be.
		shadowOf(notifications).getNotification(1).deleteIntent.send();
		runService(shadowOf(app).getNextStartedService());
		assertEquals(0, GcmUtils.getNotifications(app).length());
	}
}
