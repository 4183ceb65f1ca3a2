package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics, which is not served here. There is no analytics server: each
 * Tracker logs its hits as they are sent.
 */
public class GoogleAnalytics {
	private GoogleAnalytics() {
	}

	public static GoogleAnalytics getInstance(Context context) {
		// A new instance per call, where the library keeps a single one.
		return new GoogleAnalytics();
	}

	/** Hits are logged at once, so there is no dispatch period to keep. */
	public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
