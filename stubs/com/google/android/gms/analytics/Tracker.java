package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Google Analytics' tracker: it keeps the parameters set on it and logs each hit,
 * merged with them, under the tag "GoogleAnalytics".
 */
public class Tracker {
	private final Map<String, String> mParams = new TreeMap<>();

	Tracker(String trackingId) {
		set("&tid", trackingId);
	}

	public void set(String key, String value) {
		if (value == null) {
			mParams.remove(key);
		} else {
			mParams.put(key, value);
		}
	}

	public void setAppName(String appName) {
		set("&an", appName);
	}

	public void setScreenName(String screenName) {
		set("&cd", screenName);
	}

	public void send(Map<String, String> hit) {
		Map<String, String> params = new TreeMap<>(mParams);
		params.putAll(hit);
		// Only logged, where the library sends the hit on to Google Analytics.
		Log.i("GoogleAnalytics", "hit " + params);
	}
}
