/*
 * Manual launcher rather than a test: it builds the intent the system would send for the chosen
 * -Dlaunch value, starts MainActivity with it under Robolectric, runs the main looper once, and
 * prints the intent and the URL the WebView loaded last.
 */
package com.braberen.manageitapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host, Robolectric, and prints what its WebView loaded; no test, and not in
 * the default test run. mvn -q test -Dtest=Launch [-Dlaunch=https://app.taskitapp.example/?x=1 |
 * -Dlaunch=goToObj=task-5 | -Dlaunch=showNotificationsDlg]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() {
		// An empty property gives a plain launcher intent, an https: value replaces it with a VIEW
		// intent for that link, and the two other forms add a notification extra to the launcher
		// intent; any other value is ignored.
		String launch = System.getProperty("launch", "");
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		if (launch.startsWith("https:")) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(launch));
		} else if (launch.startsWith("goToObj=")) {
			intent.putExtra(MainActivity.Parameters.GO_TO_OBJ, launch.substring("goToObj=".length()));
		} else if (launch.equals("showNotificationsDlg")) {
			intent.putExtra(MainActivity.Parameters.SHOW_NOTIFICATIONS_DLG, true);
		}
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Idling the main looper lets loads posted during setup run before the URL is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("MainActivity started from " + intent + "\nWebView loaded: "
				+ shadowOf(activity.mWebView).getLastLoadedUrl());
	}
}
