/*
 * Exposes native operations to JavaScript in the WebView, and each method marked
 * @JavascriptInterface is callable from the page. Most calls cast the context to MainActivity and
 * delegate to it, so the context must be that activity. The class also holds the analytics
 * tracker, a Google sign-in handler built at construction, and a reference to the latest upload
 * task so the page can abort it. Results reach the page either as return values or later, through
 * callback ids passed on to MainActivity or to the upload task.
 */
package com.braberen.manageitapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Contains functions which the javascript can call directly. Has to match the
 * interface object defined in the javascript. Take care if you delete/modify
 * these native functions!
 *
 */
public class WebAppInterface {
    Context mContext;
    Tracker mTracker = null;
    /**
     * Holds only the most recently started upload. Starting another replaces it, so
     * abortCurrentUpload can reach only the newest one.
     */
    SendHttpRequestTask mCurrentUpload = null;
    GoogleAPIHandler mGoogleAPIHandler = null;

    /**
     * Instantiate the interface and set the context
     */
    WebAppInterface(Context c, Tracker t) {
        mContext = c;
        mTracker = t;
        // Built once with the same context, so every sign-in call reuses one handler for the life
        // of this interface.
        mGoogleAPIHandler = new GoogleAPIHandler(mContext);
    }

    /**
     * Open a URL in the browser
     */
    @JavascriptInterface
    public boolean openLinkInBrowser(String url) {
        try {
            // Any failure to start an activity for the URL, such as no installed app being able to
            // handle it, reaches the page as false instead of an exception.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mContext.startActivity(intent);
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Display a popup in the webview
     */
    @JavascriptInterface
    public void doWebViewPopup(String message) {
        ((MainActivity) mContext).doWebViewPopup(message);
    }

    /**
     * Reload the currently loaded page
     */
    @JavascriptInterface
    public void reloadPage() {
        ((MainActivity) mContext).reloadPage();
    }

    /**
     * Remove all saved data
     */
    @JavascriptInterface
    public boolean clearData() {
        return ((MainActivity) mContext).clearData();
    }

    /**
     * Remove a single value
     */
    @JavascriptInterface
    public boolean removeData(String key) {
        return ((MainActivity) mContext).removeData(key);
    }

    /**
     * Set a saved value
     */
    @JavascriptInterface
    public boolean setData(String key, String value) {
        return ((MainActivity) mContext).setData(key, value);
    }

    /**
     * Get a saved value
     */
    @JavascriptInterface
    public String getData(String key) {
        return ((MainActivity) mContext).getData(key);
    }

    /**
     * Take a photo with the camera
     */
    @JavascriptInterface
    public void takePhoto(int callbackId) {
        ((MainActivity) mContext).takePhoto(callbackId);
    }

    /**
     * Get a file from device
     */
    @JavascriptInterface
    public void getFile(int callbackId) {
        ((MainActivity) mContext).getFile(callbackId);
    }

    /**
     * Show a toast with specified message
     */
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    /**
     * Close the app
     */
    @JavascriptInterface
    public void closeApp() {
        ((MainActivity) mContext).finish();
    }

    /**
     * Check if sorting is disabled for the current SDK
     */
    @JavascriptInterface
    public boolean isSortingDisabled() {
        // True only on API levels below 19, so 18 gives true and 19 gives false.
        return (Build.VERSION.SDK_INT < 19);
    }

    /**
     * Display the Google Drive picker
     */
    @JavascriptInterface
    public void showGoogleDrivePicker(int callbackId) {
        ((MainActivity) mContext).showGoogleDrivePicker(callbackId);
    }

    /**
     * Upload a file in a background thread
     */
    @JavascriptInterface
    public void uploadFile(String url, String jsonFileData, String jsonFormData, String jsonHeaders,
            int callbackId, int progressCallbackId) {
        // Each call creates a new task, because an AsyncTask can execute only once. The call
        // returns at once, and the result arrives later through callbackId.
        mCurrentUpload = new SendHttpRequestTask(mContext, callbackId, progressCallbackId);
        mCurrentUpload.execute(url, jsonFileData, jsonFormData, jsonHeaders);
    }

    /**
     * Get base64-encoded data from a file
     */
    @JavascriptInterface
    public String getBase64FromFile(String jsonFileData) {
        String result = null;
        try {
            JSONObject fileData = new JSONObject(jsonFileData);
            // Only filePath is read from the JSON. A missing key, an unreadable file or a read
            // error leaves result null, and that null is what the page receives.
            InputStream inputStream = new FileInputStream(fileData.getString("filePath"));
            byte[] buffer = new byte[8192];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Reads in 8192-byte chunks until read returns -1, collecting the whole file in memory
            // before encoding.
            for (int len; (len = inputStream.read(buffer)) != -1;)
                output.write(buffer, 0, len);
            inputStream.close();

            // NO_WRAP keeps the output on one line. Every 3 input bytes become 4 characters, so a
            // 6-byte file gives 8.
            result = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return result;
    }

    /**
     * Abort the current upload by cancelling the AsyncTask
     */
    @JavascriptInterface
    public void abortCurrentUpload() {
        // cancel(true) also interrupts the worker thread, and the task notices the cancellation
        // between its stages. With no upload started, nothing happens, and cancelling a task that
        // has already finished has no effect.
        if (mCurrentUpload != null)
            mCurrentUpload.cancel(true);
    }

    /**
     * Callback when the page is loaded
     */
    @JavascriptInterface
    public void onPageLoad() {
        ((MainActivity) mContext).onPageLoad();
    }

    /**
     * Do a Google Sign in
     */
    @JavascriptInterface
    public void googleSignIn(int callbackId) {
        mGoogleAPIHandler.doGoogleSignIn(callbackId);
    }

    /**
     * The JavaScript's callback to the Java back end when registering a new
     * Google Cloud Messaging ID
     */
    @JavascriptInterface
    public void backendGcmRegistrationCallback(boolean result) {
        ((MainActivity) mContext).mGcmRegMgr.backendRegistrationCallback(result);
    }

    /**
     * JavaScript's callback when the current associated user has been received
     */
    @JavascriptInterface
    public void backendGcmAssociationCallback(String userId) {
        ((MainActivity) mContext).mGcmRegMgr.backendAssociationCallback(userId);
    }

    /**
     * Get the current Google Cloud Messaging registration ID
     */
    @JavascriptInterface
    public String getCurrentGcmRegistrationId() {
        return ((MainActivity) mContext).mGcmRegMgr.getRegistrationId();
    }

    /**
     * Track a screen view in the analytics tracker
     */
    @JavascriptInterface
    public void trackScreen(String screenName) {
        // Analytics calls do nothing when no tracker was supplied at construction.
        if (mTracker != null) {
            mTracker.setScreenName(screenName);
            mTracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    /**
     * Set the UserId in the analytics tracker
     */
    @JavascriptInterface
    public void setUserId(String userId) {
        if (mTracker != null) {
            mTracker.set("&uid", userId);
        }
    }

    /**
     * Track an action event
     */
    @JavascriptInterface
    public void trackEvent(String category, String action, String label) {
        if (mTracker != null) {
            // Clears the screen name set by an earlier trackScreen, so the event is sent without
            // it.
            mTracker.setScreenName(null);
            mTracker.send(new HitBuilders.EventBuilder().setCategory(category)
                    .setAction(action).setLabel(label).build());
        }
    }
}
