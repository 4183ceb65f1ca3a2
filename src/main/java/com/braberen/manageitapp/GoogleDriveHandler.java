/*
 * Lets MainActivity show Drive's file picker: a GoogleApiClient is built on first use and
 * connected, onConnected launches the picker through the activity, and a failed connection with a
 * resolution starts Play services' resolution screen under GOOGLE_PICKER_REQUEST_RESOLVE_ERROR.
 * The client is kept between calls, so a later request connects the same client again instead of
 * building a new one.
 */
package com.braberen.manageitapp;

import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

/**
 * Opens Drive's open-file picker for MainActivity. The picked file comes back through
 * MainActivity.onActivityResult with GOOGLE_PICKER_REQUEST_OPEN_FILE.
 */
public class GoogleDriveHandler implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	private MainActivity mActivity = null;
	private GoogleApiClient mGoogleApiClient = null;

	GoogleDriveHandler(MainActivity activity) {
		mActivity = activity;
	}

	public void showGoogleDrivePicker() {
		// Connecting triggers onConnected, which opens the picker.
		if(mGoogleApiClient == null) {
			// Built once, with this handler as both the connection and the failure listener.
			mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(Drive.API)
					.build();
			mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
		}else if(!mGoogleApiClient.isConnecting()){
			// A request made while a connection is still pending does nothing here; that pending
			// connection opens the picker when it completes.
			mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Runs after every successful connect; the picker's result is delivered to MainActivity,
		// not to this handler.
		IntentSender intentSender = Drive.DriveApi.newOpenFileActivityBuilder().build(mGoogleApiClient);
		try {
			mActivity.startIntentSenderForResult(intentSender, MainActivity.GOOGLE_PICKER_REQUEST_OPEN_FILE, null, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.v("com.braberen.manageit", "onConnectionFailed:" + connectionResult.toString());

		// Without a resolution the failure is only logged and the picker never appears.
		if (connectionResult.hasResolution()) {
			try {
				connectionResult.startResolutionForResult(mActivity, MainActivity.GOOGLE_PICKER_REQUEST_RESOLVE_ERROR);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.v("com.braberen.manageit", "onConnectionSuspended");
	}
}
