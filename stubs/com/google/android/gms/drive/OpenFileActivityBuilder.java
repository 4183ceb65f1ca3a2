package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Drive's open-file picker, a screen of Play services. It returns the picked file's
 * DriveId in the extra EXTRA_RESPONSE_DRIVE_ID.
 */
public class OpenFileActivityBuilder {
	public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";

	OpenFileActivityBuilder() {
	}

	public IntentSender build(GoogleApiClient client) {
		Intent intent = new Intent("com.google.android.gms.drive.action.OPEN_FILE")
				.setPackage(GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE);
		// No check that the client is connected, which the library requires.
		return PendingIntent.getActivity(client.getContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE).getIntentSender();
	}
}
