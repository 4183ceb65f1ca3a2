package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

/** Stand-in for Google Play services' connection result: an error code and its resolution, if any. */
public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;

	private final int mErrorCode;
	private final PendingIntent mResolution;

	public ConnectionResult(int errorCode, PendingIntent resolution) {
		mErrorCode = errorCode;
		mResolution = resolution;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	/**
	 * In this stub a resolution alone is enough, whereas Play services also requires a non-SUCCESS
	 * code.
	 */
	public boolean hasResolution() {
		return mResolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (hasResolution()) {
			activity.startIntentSenderForResult(mResolution.getIntentSender(), requestCode, null, 0, 0, 0);
		}
	}

	@Override
	public String toString() {
		// Only these two codes get names here, unlike Play services, which names many more.
		return "ConnectionResult{statusCode=" + (mErrorCode == SUCCESS ? "SUCCESS" : mErrorCode == SERVICE_MISSING
				? "SERVICE_MISSING" : String.valueOf(mErrorCode)) + ", resolution=" + mResolution + "}";
	}
}
