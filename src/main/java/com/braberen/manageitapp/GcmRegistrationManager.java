/*
 * Gets a GCM registration id, caches it in the preferences file from GcmUtils, and passes it to
 * the page in appWebView so the page can register it with the backend. ensureRegistration is the
 * entry point. With no usable cached id it registers in the background with retries, and with a
 * cached id not yet confirmed it only sends that id again. The page reports back through
 * backendRegistrationCallback and backendAssociationCallback. These store the confirmation flag
 * and the account id that GcmIntentService later compares against.
 */
package com.braberen.manageitapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GcmRegistrationManager {
	private static final String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";
	/**
	 * Stays false until the page confirms through backendRegistrationCallback, and is reset to
	 * false on each new registration.
	 */
	private static final String PROPERTY_REGISTERED_BACKEND = "registeredWithBackend";
	/**
	 * Version code the cached id was saved under; a mismatch makes getRegistrationId treat the id
	 * as absent.
	 */
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String PROPERTY_REG_ID = "registrationId";

	Context appContext;
	Handler handler;
	WebView appWebView;
	GoogleCloudMessaging gcm;
	String gcmRegId;

	/**
	 * Delay before the next registration attempt, doubled before each retry: the first attempt
	 * waits 500 ms, then 1000, 2000, and the last of the 9 retries waits 256000 ms.
	 */
	private long registerRetryMs = 500;
	/**
	 * Retries left after the first attempt, so there are at most 10 register calls.
	 */
	private int pendingRetries = 9;
	/**
	 * Collects each failure message, which is logged only once the retries run out.
	 */
	private String registrationErrors = "";

	public GcmRegistrationManager(final Context applicationContext, WebView webView) {
		appContext = applicationContext;
		appWebView = webView;
		gcm = GoogleCloudMessaging.getInstance(appContext);
		// Binds to the calling thread's Looper, so the constructor must run on a thread that has
		// one.
		handler = new Handler();
	}

	public void ensureRegistration(){
		gcmRegId = getRegistrationId();
		// An empty id covers both never registered and saved under another app version.
		if (gcmRegId.isEmpty()){
			registerInBackground();
		}
		else if(getBackendRegistrationStatus() == false){
			sendRegistrationIdToBackend(gcmRegId);
		}
	}

	public String getRegistrationId() {
		SharedPreferences prefs = GcmUtils.getSharedPreferences(appContext);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i("com.braberen.manageit", "Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion();
		if (registeredVersion != currentVersion) {
			Log.i("com.braberen.manageit", "App version changed.");
			return "";
		}
		return registrationId;
	}

	private Boolean getBackendRegistrationStatus(){
		SharedPreferences prefs = GcmUtils.getSharedPreferences(appContext);
		return prefs.getBoolean(PROPERTY_REGISTERED_BACKEND, false);
	}

	private int getAppVersion() {
	    try {
	        return appContext.getPackageManager()
	                .getPackageInfo(appContext.getPackageName(), 0).versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}

	private void registerInBackground() {
		// Each attempt is delayed by the current registerRetryMs, and the AsyncTask keeps the
		// blocking register call off the handler's thread.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				new AsyncTask<Object, Object, String>() {

					@Override
					protected String doInBackground(Object... params) {
						try {
							gcmRegId = gcm.register(PROJECT_NUMBER);
							storeRegistrationId(gcmRegId);
							// A new id stays unconfirmed until the page reports back.
							storeBackendRegistrationStatus(false);
							sendRegistrationIdToBackend(gcmRegId);
							return null;
						} catch (IOException ex) {
							registrationErrors += "Error :" + ex.getMessage() + "\n";
							// If an error occurs, attempt to register again later with an exponential back-off.
							if(pendingRetries > 0){
								pendingRetries--;
								registerRetryMs *= 2;
								// Schedules the next attempt with the doubled delay; returning
								// null keeps this failure out of the log for now.
								registerInBackground();
								return null;
							}
						}
						// Reached only after the last retry fails, so the whole error history is
						// logged once.
						return registrationErrors;
					}

					@Override
					protected void onPostExecute(String msg) {
						if(msg != null)
							Log.i("com.braberen.manageit", "registerInBackground: " + msg + "\n");
					}
				}.execute(null, null, null);
			}
		}, registerRetryMs);
	}

	private void storeRegistrationId(String regId) {
		SharedPreferences prefs = GcmUtils.getSharedPreferences(appContext);
		int appVersion = getAppVersion();
		Log.i("com.braberen.manageit", "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously, so the id and version are saved before the id is sent.
		editor.commit();
	}

	private void storeBackendRegistrationStatus(boolean isRegistered) {
		SharedPreferences prefs = GcmUtils.getSharedPreferences(appContext);
		Log.i("com.braberen.manageit", "Saving backend registration status " + isRegistered);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PROPERTY_REGISTERED_BACKEND, isRegistered);
		editor.commit();
	}

	private void storeBackendAssociatedAccountId(String accountId) {
		SharedPreferences prefs = GcmUtils.getSharedPreferences(appContext);
		Log.i("com.braberen.manageit", "Saving backend associated accountId " + accountId);
		SharedPreferences.Editor editor = prefs.edit();
		// Same key that GcmUtils.getCurrentAccountId reads when GcmIntentService filters
		// notifications.
		editor.putString(GcmUtils.ACCOUNTID_PREF_KEY, accountId);
		editor.commit();
	}

	private void sendRegistrationIdToBackend(final String regId) {
		Log.i("com.braberen.manageit", "Sending registrationId to backend.");
		// This can run from the background task, and the WebView must be used on its own thread,
		// so the call is posted.
		appWebView.post(new Runnable() {
			@Override
			public void run() {
				// Calls the page's android.sendGcmRegistrationIdToBackend with the id as a quoted
				// string argument.
				appWebView.loadUrl("javascript:android.sendGcmRegistrationIdToBackend(\"" + regId + "\");");
			}
		});
	}

	public void backendRegistrationCallback(boolean success){
		// A failure leaves the flag false, so the next ensureRegistration sends the id again.
		if(success)
			storeBackendRegistrationStatus(true);
	}

	public void backendAssociationCallback(String accountId){
		// Null is stored as empty, the same value getCurrentAccountId returns when nothing was
		// stored.
		storeBackendAssociatedAccountId((accountId == null) ? "" : accountId);
	}
}
