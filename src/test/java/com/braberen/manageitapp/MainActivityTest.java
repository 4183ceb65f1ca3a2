/*
 * Robolectric tests of MainActivity and its JavaScript bridge, plus the static helpers the other
 * test classes import. start builds and sets up the activity, bridge fetches the WebAppInterface
 * registered as "Android", loaded runs the main looper and returns the WebView's last loaded URL,
 * and await polls while advancing the looper for work done on other threads. Most tests act
 * through the bridge or an intent and then compare the file or javascript: URL the WebView
 * received.
 */
package com.braberen.manageitapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The page the activity loads; links and notification taps are expected to load it with a
	 * query appended.
	 */
	static final String PAGE = "file:///android_asset/www/index.html";

	static ActivityController<MainActivity> start(Intent intent) {
		// setup runs create, start, postCreate, resume and visible, so the returned activity is in
		// the foreground.
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	static String loaded(MainActivity activity) {
		// Loads and script calls that the activity posts to the main thread run only when the
		// looper is idled, so this must come before the URL is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity.mWebView).getLastLoadedUrl();
	}

	/**
	 * What the page's android.doCallback gets from a javascript: URL: the JSON text, read as the
	 * script reads its string literal, then the rest of the call; null for another URL.
	 */
	static String doCallbackArguments(String url) throws JSONException {
		String call = "javascript:android.doCallback(";
		if (!url.startsWith(call)) {
			return null;
		}
		// JSONTokener reads the first argument, a single-quoted literal, as a string and unescapes
		// it; nextTo then returns the rest up to the closing parenthesis, e.g. ", true", giving
		// "{...}, true".
		JSONTokener arguments = new JSONTokener(url.substring(call.length()));
		return arguments.nextValue() + arguments.nextTo(')');
	}

	/**
	 * Runs the main looper, advancing its clock, until poll gives a value: for work that the app
	 * hands to other threads.
	 */
	static <T> T await(Callable<T> poll) throws Exception {
		// At most 500 rounds, each advancing the looper clock by 100 ms and sleeping 10 ms of real
		// time, so about 50 seconds of looper time pass before the AssertionError.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			T value = poll.call();
			if (value != null) {
				return value;
			}
			// The real sleep gives background threads time to post their results to the looper.
			Thread.sleep(10);
		}
		throw new AssertionError("nothing arrived");
	}

	static WebAppInterface bridge(MainActivity activity) {
		// getJavascriptInterface looks the object up by the name the page uses, "Android".
		return (WebAppInterface) shadowOf(activity.mWebView).getJavascriptInterface("Android");
	}

	static void installPlayServices() {
		// Registering a package named com.google.android.gms makes Play services count as
		// installed; tests that skip this run without them.
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
	}

	@Test
	public void startLoadsThePageWithItsBridgeAndClearsNotifications() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification and a stored pending entry are created before start so the test can show
		// that starting clears both.
		notifications.notify(1, new Notification.Builder(context).setSmallIcon(R.drawable.notification_icon).build());
		GcmUtils.saveNotifications(context, new JSONArray().put("pending"));
		installPlayServices();

		MainActivity activity = start(new Intent(Intent.ACTION_MAIN)).get();

		assertTrue(activity.mWebView.getSettings().getJavaScriptEnabled());
		assertTrue(activity.mWebView.getSettings().getDomStorageEnabled());
		assertTrue(bridge(activity) != null);
		assertEquals(PAGE, loaded(activity));
		assertTrue(activity.mGcmRegMgr != null);
		assertEquals(0, shadowOf(notifications).size());
		assertEquals(0, GcmUtils.getNotifications(context).length());
		// Starting records an opened_app screen hit as the first GoogleAnalytics log entry.
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalytics").get(0).msg.contains("&cd=opened_app"));
	}

	@Test
	public void linksLoadThePageWithTheirQuery() {
		ActivityController<MainActivity> controller = start(
				new Intent(Intent.ACTION_VIEW, Uri.parse("https://app3.taskitapp.example/index.html?list=5")));
		// For an index.html link only the query carries over to the local page.
		assertEquals(PAGE + "?list=5", loaded(controller.get()));
		// A confirmUnsubscribeEmail path becomes an action parameter, and the token in the link's
		// query is not passed on.
		assertEquals(PAGE + "?action=confirmUnsubscribeEmail", loaded(start(new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://app.taskitapp.example/confirmUnsubscribeEmail?token=1"))).get()));

		// A link that arrives while the activity runs, through onNewIntent, reloads the page with
		// the new query.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.taskitapp.example/?task=9")));
		assertEquals(PAGE + "?task=9", loaded(controller.get()));
	}

	@Test
	public void notificationTapsOpenTheirObjectOrTheNotificationsDialog() {
		ActivityController<MainActivity> controller = start(new Intent().putExtra("goToObj", "task 5"));
		// On a cold start the goToObj extra is URL-encoded into the query, the space becoming +.
		assertEquals(PAGE + "?action=goToObj&goToObj=task+5", loaded(controller.get()));
		assertEquals(PAGE + "?action=showNotificationsDlg",
				loaded(start(new Intent().putExtra("showNotificationsDlg", true)).get()));

		// On a running activity the same extra is passed to android.goTo through
		// evaluateJavascript instead of a reload, with the value inserted as script text.
		controller.newIntent(new Intent().putExtra("goToObj", "{\"id\":5}"));
		loaded(controller.get());
		assertEquals("android.goTo({\"id\":5});", shadowOf(controller.get().mWebView).getLastEvaluatedJavascript());
		controller.newIntent(new Intent().putExtra("showNotificationsDlg", true));
		// On a running activity the notifications dialog is opened by a javascript: URL.
		assertEquals("javascript:android.showNotificationsDlg();", loaded(controller.get()));
	}

	@Test
	public void backKeyGoesToThePage() {
		MainActivity activity = start(new Intent()).get();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The back key is handed to the page rather than finishing the activity.
		assertEquals("javascript:android.doBackButtonEvent()", loaded(activity));
	}

	@Test
	public void networkStateReachesTheWebView() {
		ActivityController<MainActivity> controller = start(new Intent());
		MainActivity activity = controller.get();
		WebAppInterface android = bridge(activity);
		final List<Boolean> states = new ArrayList<>();
		// The WebView is replaced by one that records each setNetworkAvailable call, so the
		// activity's later updates end up in the list.
		activity.mWebView = new WebView(activity) {
			@Override
			public void setNetworkAvailable(boolean networkUp) {
				states.add(networkUp);
			}
		};
		activity.setContentView(activity.mWebView);
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = cm.getActiveNetworkInfo();

		// A null active network counts as offline: the broadcast should report false, and
		// onPageLoad after the network is restored reports true.
		shadowOf(cm).setActiveNetworkInfo(null);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		loaded(activity);
		shadowOf(cm).setActiveNetworkInfo(connected);
		android.onPageLoad();
		loaded(activity);
		assertEquals(Arrays.asList(false, true), states);

		// After pause the connectivity broadcast no longer reaches the WebView, so the list stays
		// at two entries.
		controller.pause();
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		loaded(activity);
		assertEquals(2, states.size());
	}

	@Test
	public void optionsMenuIsInflated() {
		MainActivity activity = start(new Intent()).get();
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
	}

	@Test
	public void bridgeOpensLinksReloadsToastsAndCloses() {
		MainActivity activity = start(new Intent()).get();
		WebAppInterface android = bridge(activity);

		// openLinkInBrowser returns true and starts a VIEW intent for the link.
		assertTrue(android.openLinkInBrowser("https://example.com/help"));
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.com/help", browser.getDataString());

		android.reloadPage();
		// The reload is posted to the main thread, so the looper is idled before reloads are
		// counted.
		loaded(activity);
		assertEquals(1, shadowOf(activity.mWebView).getReloadInvocations());

		android.showToast("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertFalse(android.isSortingDisabled());

		android.closeApp();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bridgeOpensThePopupWithTheUrl() {
		MainActivity activity = start(new Intent()).get();
		bridge(activity).doWebViewPopup("https://example.com/terms");

		Intent popup = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewPopup.class.getName(), popup.getComponent().getClassName());
		WebViewPopup shown = Robolectric.buildActivity(WebViewPopup.class, popup).setup().get();
		assertEquals("https://example.com/terms",
				shadowOf((WebView) shown.findViewById(R.id.webViewPopup)).getLastLoadedUrl());
	}

	@Test
	public void bridgeStoresValues() {
		WebAppInterface android = bridge(start(new Intent()).get());
		// Missing keys read as the empty string, not null, both before any set and after remove or
		// clear.
		assertEquals("", android.getData("theme"));
		assertTrue(android.setData("theme", "dark"));
		android.setData("lang", "de");
		assertEquals("dark", android.getData("theme"));
		assertTrue(android.removeData("theme"));
		assertEquals("", android.getData("theme"));
		assertEquals("de", android.getData("lang"));
		assertTrue(android.clearData());
		assertEquals("", android.getData("lang"));
	}

	@Test
	public void bridgeGivesAFileAsBase64() throws Exception {
		WebAppInterface android = bridge(start(new Intent()).get());
		File file = File.createTempFile("note", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), "hello".getBytes("UTF-8"));
		// The file's bytes come back Base64-encoded; a missing file gives null rather than an
		// exception.
		assertEquals("aGVsbG8=", android.getBase64FromFile("{\"filePath\":\"" + file.getPath() + "\"}"));
		assertNull(android.getBase64FromFile("{\"filePath\":\"/missing/file\"}"));
	}
}
