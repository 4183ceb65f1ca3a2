package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging's client and its server, which are not served here. A
 * registration id is made on the device; messages arrive as com.google.android.c2dm.intent.RECEIVE
 * broadcasts.
 */
public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private final Context mContext;

	private GoogleCloudMessaging(Context context) {
		mContext = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		// A new instance per call, where the library keeps one.
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/**
	 * Gives a new registration id, or throws IOException("SERVICE_NOT_AVAILABLE") while the device
	 * has no connected network.
	 */
	public String register(String... senderIds) throws IOException {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null || !ni.isConnected()) {
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
		// A random local id, where the library gets one from GCM's servers; senderIds are ignored.
		return UUID.randomUUID().toString();
	}

	/**
	 * The "message_type" extra of a GCM broadcast, MESSAGE_TYPE_MESSAGE where it has none, and null
	 * for an intent that is no GCM broadcast.
	 */
	public String getMessageType(Intent intent) {
		if (!ACTION_RECEIVE.equals(intent.getAction())) {
			return null;
		}
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
