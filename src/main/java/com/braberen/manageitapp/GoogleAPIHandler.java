/*
 * Wraps a Google API client for sign-in with email, a server auth code and Drive scopes, and sends
 * results to the MainActivity it was created with. The context must be that activity, because it
 * is cast to MainActivity throughout. doGoogleSignIn records which callback id the result belongs
 * to. It then either builds and connects the client, whose onConnected starts sign-in, or starts
 * sign-in directly. A connection failure either opens a resolution screen or is reported through
 * the error callback with the current callback id.
 */
package com.braberen.manageitapp;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;

public class GoogleAPIHandler  implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	protected Context mContext = null;
	private GoogleApiClient mGoogleApiClient = null;
	/**
	 * Id of the pending sign-in request; 0 means none, and onGoogleSignInFinished resets it to 0
	 * after delivering a token.
	 */
	private int mCurrentCallbackId = 0;

	GoogleAPIHandler(Context context){
		mContext = context;
	}

	/**
	 * Builds and connects the client on first use; later calls reconnect only when no connection
	 * attempt is in progress, so the returned client may not be connected yet.
	 */
	public GoogleApiClient getGoogleApiClient(){
		if(mGoogleApiClient == null) {
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
					.requestEmail()
					.requestServerAuthCode("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
					.requestScopes(new Scope(Scopes.DRIVE_APPFOLDER), new Scope(Scopes.DRIVE_FILE), new Scope(Scopes.PLUS_LOGIN))
					.build();

			mGoogleApiClient = new GoogleApiClient.Builder(mContext)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(Auth.GOOGLE_SIGN_IN_API, gso)
					.addApi(Drive.API)
					.build();
			// SIGN_IN_MODE_OPTIONAL lets the client connect without a signed-in account, and
			// onConnected then starts sign-in.
			mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
		}else if(!mGoogleApiClient.isConnecting()){
			mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
		}

		return mGoogleApiClient;
	}

	public void doGoogleSignIn(int callbackId)
	{
		// A retry keeps the previous callback id
		if(callbackId != MainActivity.GOOGLE_SIGNIN_RETRY_LOGIN)
			mCurrentCallbackId = callbackId;

		((MainActivity)mContext).setGoogleSigninCallback(mCurrentCallbackId);

		if(mGoogleApiClient == null) {
			// The first call only builds the client; sign-in follows from onConnected.
			getGoogleApiClient();
		}else{
			signIn();
		}
	}

	protected void onGoogleSignInFinished(String token)
	{
		int callbackId = mCurrentCallbackId;
		// Delivers at most once per request: it needs a pending id and a non-null token, then
		// clears the id and invalidates the token in the local cache.
		if(callbackId != 0 && token != null){
			((MainActivity)mContext).doGoogleSigninCallback(callbackId, token);
			mCurrentCallbackId = 0;
			GoogleAuthUtil.invalidateToken(mContext, token);
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.v("com.braberen.manageit", "onConnectionFailed:" + connectionResult.getErrorCode() + " : " + connectionResult.toString());

		// A resolvable failure opens the system resolution screen, and its outcome returns to
		// MainActivity under GOOGLE_SIGNIN_REQUEST_RESOLVE_ERROR.
		if (connectionResult.hasResolution()) {
			try {
				connectionResult.startResolutionForResult((MainActivity) mContext, MainActivity.GOOGLE_SIGNIN_REQUEST_RESOLVE_ERROR);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		} else {
			((MainActivity)mContext).doGoogleSigninErrCallback(mCurrentCallbackId, connectionResult.toString());
		}
	}

	private void signIn(){
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// The intent is built off the main thread, but the activity has to be started on
				// the UI thread, hence runOnUiThread.
				final Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
				((MainActivity)mContext).runOnUiThread(new Runnable() {
					public void run() {
						((MainActivity)mContext).startActivityForResult(signInIntent, MainActivity.GOOGLE_SIGNIN);
					}
				});
				// The task's result is null, so onGoogleSignInFinished does nothing on this path;
				// the account returns to MainActivity as an activity result for GOOGLE_SIGNIN.
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				onGoogleSignInFinished(result);
			}
		}.execute();
	}

	@Override
	public void onConnected(Bundle bundle) {
		Log.v("com.braberen.manageit", "onConnected");
		// Each successful connect, including the reconnects from getGoogleApiClient, starts a
		// sign-in flow.
		signIn();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Only logged; no callback is reported to MainActivity.
		Log.v("com.braberen.manageit", "onConnectionSuspended");
	}
}
