/*
 * Hosts a bundled HTML/JavaScript app in a WebView and acts as its native side. onCreate loads
 * index.html with a query taken from a matching https link or from notification extras, and
 * onNewIntent later steers the page that is already loaded. Native features such as sign-in, the
 * Drive picker, file picking, the camera and key-value storage are started by the page through the
 * WebAppInterface bridge. Their results come back through onActivityResult and are delivered by
 * calling android.doCallback in the page with a JSON object of callbackId, err and data.
 * mJsCallback holds the one pending callback id shared by sign-in, file and photo requests, so a
 * newer request replaces an older one.
 */
package com.braberen.manageitapp;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.OpenFileActivityBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends Activity {
	
	public static final String TAG = "com.example.taskit";
	/**
	 * Request codes for startActivityForResult and requestPermissions; onActivityResult and
	 * onRequestPermissionsResult tell replies apart only by these values, so each must stay
	 * distinct.
	 */
	static final int GOOGLE_SIGNIN_REQUEST_RESOLVE_ERROR = 1001;
	static final int GOOGLE_SIGNIN_REQUEST_CODE_TOKEN_AUTH = 1002;
	static final int GOOGLE_SIGNIN_RETRY_LOGIN = 1003;
	static final int GOOGLE_SIGNIN = 1004;
	static final int GOOGLE_PICKER_REQUEST_RESOLVE_ERROR = 3001;
	static final int GOOGLE_PICKER_REQUEST_OPEN_FILE = 3002;
	static final int TAKE_PICTURE = 4001;
	static final int GET_FILE = 4002;
	static final int MY_PERMISSIONS_REQUEST_FILE = 5001;
	static final int MY_PERMISSIONS_REQUEST_PHOTO = 5002;

	/**
	 * No branch in onActivityResult matches this code, so the error dialog's result falls through
	 * to the super call.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	/**
	 * Name of the SharedPreferences file behind setData, getData, clearData and removeData.
	 */
	public static final String DATASTORE_NAME = "MIData";
	
	Tracker mTracker = null;

	/**
	 * True from onCreate or onResume until onPause. It is static, so it can be read without a
	 * reference to the activity.
	 */
	public static boolean foreground = false;
	
	GcmRegistrationManager mGcmRegMgr = null;
	
	WebView mWebView = null;
	
	WebAppInterface mWebAppInterface = null;
	
	/**
	 * Registered in onResume and removed in onPause. On every connectivity broadcast in between,
	 * it passes the current state to the WebView, which the page sees as its online or offline
	 * status.
	 */
	private BroadcastReceiver connectivityChangeReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			mWebView.setNetworkAvailable(isNetworkAvailable());
		}
    };
    
    /**
     * Callback id for the Drive picker, kept apart from mJsCallback so that a sign-in, file or
     * photo request cannot overwrite it.
     */
    private int mGooglePickerCallback = 0;
    
    /**
     * Created on the first picker request and reused after that.
     */
    private GoogleDriveHandler mGoogleDriveHandler = null;
    
    private int mJsCallback = 0;
    
    /**
     * Row created in takePhoto for the camera to write into; the TAKE_PICTURE branch of
     * onActivityResult reads this field rather than the returned intent.
     */
    Uri mPhotoUri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// tracker stays null when Play Services are unavailable, and WebAppInterface receives that
		// null.
		Tracker tracker = null;
		boolean playServicesAvail = checkPlayServices();
		
		if(playServicesAvail) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			analytics.setLocalDispatchPeriod(15); //Periodically every 15 seconds
			tracker = analytics.newTracker("UA-XXXXXXX-X");
			tracker.setAppName("Task It - Android");
			
			tracker.setScreenName("opened_app");
			tracker.send(new HitBuilders.AppViewBuilder().build());
		}
		
		mWebView = (WebView) findViewById(R.id.webview);
		// Routes page console output to logcat, with the source file and line number.
		mWebView.setWebChromeClient(new WebChromeClient() {
			public boolean onConsoleMessage(ConsoleMessage cm) {
				Log.d("TaskIt", cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId() );
				return true;
			}
			
		});
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		
		// Before API 19 a database path has to be set for the page's database storage; later
		// versions manage the path themselves.
		if(android.os.Build.VERSION.SDK_INT < 19) {
			webSettings.setDatabasePath("/data/data/" + mWebView.getContext().getPackageName() + "/databases/");
		}
        // The page is served from a file URL, so this lets its scripts make requests to any
        // origin.
        if (android.os.Build.VERSION.SDK_INT >= 16) {
            webSettings.setAllowUniversalAccessFromFileURLs(true);
        }

        // query is the suffix appended to index.html. It stays empty unless a matching link or
        // usable extras supply one.
        String query = ""; 
		Intent launchIntent = getIntent();
		Bundle extras = launchIntent.getExtras();
		if (Intent.ACTION_VIEW.equals(launchIntent.getAction())) {
			// The case-insensitive pattern matches the https origin with host app or app1 to app9,
			// plus an optional index.html, so the rest of the link lands in urlParts[1]. For
			// example, a link ending in /index.html?action=x yields ?action=x. A link that does
			// not match, or has nothing after the prefix, yields fewer than two parts.
			String[] urlParts = launchIntent.getDataString().split("(?i)^https:\\/\\/app[1-9]?\\.taskitapp\\.example\\/(index\\.html)?");
			if(urlParts.length > 1) {
				query = urlParts[1];
			}
		}
		// An unsubscribe link is reduced to a fixed action, and any other parameters it carried
		// are dropped.
		if(query.contains("confirmUnsubscribeEmail?")) {
			query = "?action=confirmUnsubscribeEmail";
		}
		else if(extras != null && query == "") {
			// Notification extras are consulted only when the link gave no query. goToObj takes
			// precedence over showNotificationsDlg.
			String goToObj = extras.getString(Parameters.GO_TO_OBJ);
			boolean showNotificationsDlg = extras.getBoolean(Parameters.SHOW_NOTIFICATIONS_DLG);
			if(goToObj != null) {
				try {
					// Encoding keeps the value a single query parameter even if it contains & or
					// =. UTF-8 is a charset every Java platform supports.
					query = "?action=goToObj&goToObj=" + URLEncoder.encode(goToObj, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			else if(showNotificationsDlg) {
				query = "?action=showNotificationsDlg";
			}
		}

		// Opening the app clears both the shown notifications and those GcmUtils has stored.
		clearGcmNotifications();
		
		mWebAppInterface = new WebAppInterface(this, tracker);
		// The bridge becomes window.Android for page scripts. It is added before loadUrl because
		// an interface takes effect only on the next page load.
		mWebView.addJavascriptInterface(mWebAppInterface, "Android");
		mWebView.loadUrl("file:///android_asset/www/index.html" + query);

		mGcmRegMgr = new GcmRegistrationManager(getApplicationContext(), mWebView);

		foreground = true;
	}
	
	@Override
    protected void onNewIntent(Intent launchIntent) {
        // The activity is already running, so the page is either reloaded with the link's query or
        // told directly what to show.
        Bundle extras = launchIntent.getExtras();
        // Set when a link was loaded, so that extras are then ignored.
        Boolean loaded = false;

        String action = launchIntent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            String[] urlParts = launchIntent.getDataString().split("(?i)^https:\\/\\/app[1-9]?\\.taskitapp\\.example\\/(index\\.html)?");
            if(urlParts.length > 1) {
                loaded = true;
                mWebView.loadUrl("file:///android_asset/www/index.html" +urlParts[1]);
            }
        }

        if(!loaded && extras != null) {
            final String goToObj = extras.getString(Parameters.GO_TO_OBJ);
            final boolean showNotificationsDlg = extras.getBoolean(Parameters.SHOW_NOTIFICATIONS_DLG);
            if(goToObj != null) {
                // toJsLiteral makes goToObj valid JavaScript source, so the value cannot break out
                // of the call.
                final String script = "android.goTo(" + toJsLiteral(goToObj) + ");";
                // Posted so that the script runs on the WebView's thread after the current work.
                mWebView.post(new Runnable() {
                    public void run() {
                        // evaluateJavascript exists only from API 19; older versions run the
                        // script through a javascript: URL.
                        if (android.os.Build.VERSION.SDK_INT >= 19) {
                            mWebView.evaluateJavascript(script, null);
                        }
                        else {
                            mWebView.loadUrl("javascript:" + script);
                        }
                    }
                });
            }
            else if(showNotificationsDlg) {
                mWebView.post(new Runnable() {
                    public void run() {
                        mWebView.loadUrl("javascript:android.showNotificationsDlg();");
                    }
                });
            }
        }

        clearGcmNotifications();
    }

    /**
     * Converts a value into JavaScript source text. JSON objects and arrays are re-serialized, and
     * numbers and booleans become their plain text. Any other input, including JSON strings, null
     * and unparseable text, is quoted whole as an escaped string. For example, {"id":5} stays an
     * object, 42 stays the number 42, and abc becomes "abc".
     */
    private static String toJsLiteral(String value) {
        try {
            Object parsed = new JSONTokener(value).nextValue();
            if (parsed instanceof JSONObject || parsed instanceof JSONArray) {
                return parsed.toString();
            }
            if (parsed instanceof Number || parsed instanceof Boolean) {
                return String.valueOf(parsed);
            }
        } catch (JSONException e) {
            // not a JSON value; passed on as a string
        }
        return JSONObject.quote(value);
    }

    /**
     * Cancels every notification this app is showing and clears the list GcmUtils keeps, so that
     * stale entries do not reappear.
     */
    @SuppressWarnings("deprecation")
    protected void clearGcmNotifications() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        GcmUtils.clearStoredNotifications(this);
    }

	@Override
	protected void onPause() {
		super.onPause();
		foreground = false;
		// Pairs with the registration in onResume.
		if(connectivityChangeReceiver != null) {
			unregisterReceiver(connectivityChangeReceiver);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, so the error dialog can appear again, or the activity can
		// finish, after the user returns.
		checkPlayServices();
		foreground = true;
		IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(connectivityChangeReceiver, filter);
	}
	
	protected Boolean isNetworkAvailable() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = cm.getActiveNetworkInfo();
	    // getActiveNetworkInfo returns null when no network is active, for example in airplane
	    // mode.
	    return ni != null && ni.isAvailable() && ni.isConnected();
	}
	
    /**
     * The receiver reports only changes, so the current connectivity state is pushed once the page
     * is up. After that, GCM registration is checked.
     */
    public void onPageLoad() {
    	mWebView.post(new Runnable() {
			public void run() {
				mWebView.setNetworkAvailable(isNetworkAvailable());
			}
		});
		
    	mGcmRegMgr.ensureRegistration();
	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed: the page's android.doBackButtonEvent decides what back does,
		// and the key itself never closes the activity.
		if( keyCode == KeyEvent.KEYCODE_BACK )
		{
			mWebView.loadUrl("javascript:android.doBackButtonEvent()");
		    return true;
		} 
		else 
		{
		    return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	public void showGoogleDrivePicker(int callbackId) {
		this.mGooglePickerCallback = callbackId;
		if(mGoogleDriveHandler == null) {
			this.mGoogleDriveHandler = new GoogleDriveHandler(this);
		}
		mGoogleDriveHandler.showGoogleDrivePicker();
	}

	public void doGoogleSigninCallback(int callbackId, String data) {
		// Passes the server auth code as data with a null err, and deletes the page callback.
		doJsCallback(callbackId, data, JSONObject.NULL, true);
	}
	
	/**
	 * Stores the id that the GOOGLE_SIGNIN branch of onActivityResult answers.
	 */
	public void setGoogleSigninCallback(int callbackId) {
		this.mJsCallback = callbackId;
	}

	public void doGoogleSigninErrCallback(int callbackId, String err) {
		doJsErrCallback(callbackId, err);
	}

	/**
	 * returnObj is serialized and then quoted, so the page receives its JSON as a string argument.
	 * Passing false for deleteCallback keeps the page callback alive for more calls, as
	 * uploadProgress does.
	 */
	public void doJsCallback(final JSONObject returnObj, final Boolean deleteCallback) {
		mWebView.post(new Runnable() {
			public void run() {
				mWebView.loadUrl("javascript:android.doCallback(" + JSONObject.quote(returnObj.toString()) + ", " + deleteCallback.toString() + ")");
			}
		});		
	}

	/**
	 * err may be JSONObject.NULL, which appears as null in the JSON sent to the page.
	 */
	public void doJsCallback(int callbackId, String data, Object err, final Boolean deleteCallback) {
		final JSONObject returnObj = new JSONObject();
		try {
			returnObj.put("callbackId", callbackId);
			returnObj.put("err",  err);
			returnObj.put("data", data);
			mWebView.post(new Runnable() {
				public void run() {
					mWebView.loadUrl("javascript:android.doCallback(" + JSONObject.quote(returnObj.toString()) + ", " + deleteCallback.toString() + ")");
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends data as null and always deletes the page callback.
	 */
	public void doJsErrCallback(int callbackId, String err) {
		final JSONObject returnObj = new JSONObject();
		try {
			returnObj.put("callbackId", callbackId);
			returnObj.put("err",  err);
			returnObj.put("data", JSONObject.NULL);
			mWebView.loadUrl("javascript:android.doCallback(" + JSONObject.quote(returnObj.toString()) + ", true)");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    /**
     * The page looks up the localized text by stringId and shows it.
     */
    public void doToastLocalized(final String stringId) {
        mWebView.post(new Runnable() {
            public void run() {
				JSONObject returnObj= new JSONObject();
				try {
					returnObj.put("stringId", stringId);
					mWebView.loadUrl("javascript:android.doLocalizedToast('" + returnObj.toString() + "')");
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
        });
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == GOOGLE_SIGNIN) {
			// On success the server auth code goes to mJsCallback. On failure, sign-in is started
			// again through the bridge.
			GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
			if(result.isSuccess()) {
				String authCode = result.getSignInAccount().getServerAuthCode();
				doGoogleSigninCallback(mJsCallback, authCode);
			}
			else {
				mWebAppInterface.googleSignIn(GOOGLE_SIGNIN_RETRY_LOGIN);
			}
		}
		else if(requestCode == GOOGLE_SIGNIN_REQUEST_CODE_TOKEN_AUTH || 
				requestCode == GOOGLE_SIGNIN_REQUEST_RESOLVE_ERROR) {
			// Only a successful resolution retries sign-in; a cancelled one ends silently.
			if (resultCode == RESULT_OK) {
				mWebAppInterface.googleSignIn(GOOGLE_SIGNIN_RETRY_LOGIN);
			}
		}
		else if(requestCode == TAKE_PICTURE) {
			if (resultCode == RESULT_OK) {
				// The path comes from mPhotoUri, which takePhoto set.
				String filePath = FileUtils.getPath(this, mPhotoUri);
				doJsCallback(mJsCallback, filePath, JSONObject.NULL, true);
			}
		}
		else if(requestCode == GET_FILE) {
			if (resultCode == RESULT_OK) {
				String filePath = FileUtils.getPath(this, data.getData());
				// A null path means FileUtils could not turn the picked URI into a path; the page
				// receives an error code instead.
				if(filePath == null) {
					doJsErrCallback(mJsCallback, "UNSUPPORTED_ANDROID_EXTERNAL_SERVICE");
				}
				else {
					doJsCallback(mJsCallback, filePath, JSONObject.NULL, true);
				}
			}
		}
		else if (requestCode == GOOGLE_PICKER_REQUEST_OPEN_FILE) {
			if (resultCode == RESULT_OK) {
			// Handle the returned Drive object.
				JSONObject returnObj = new JSONObject();
				try {
					returnObj.put("callbackId", mGooglePickerCallback);
					returnObj.put("err", JSONObject.NULL);
					// The page receives the picked file's Drive resource id as data.id, under
					// mGooglePickerCallback.
					DriveId driveId = data.getParcelableExtra(OpenFileActivityBuilder.EXTRA_RESPONSE_DRIVE_ID);
					JSONObject fileInfoObj = new JSONObject();
					fileInfoObj.put("id", driveId.getResourceId());
					returnObj.put("data", fileInfoObj);
					mWebView.loadUrl("javascript:android.doCallback('" + returnObj.toString() + "', true)");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else {
			// Unmatched codes, including 0 from doWebViewPopup and
			// PLAY_SERVICES_RESOLUTION_REQUEST, reach the default handling.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private boolean checkPlayServices() {
		// Devices whose manufacturer is Amazon skip the check and report Play Services as
		// unavailable.
		if(Build.MANUFACTURER.equalsIgnoreCase("Amazon")) {
			return false;
		}
		
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    if (resultCode != ConnectionResult.SUCCESS) {
	        // A recoverable error shows a dialog; any other error finishes the activity. In both
	        // cases the method returns false.
	        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	            GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	                    PLAY_SERVICES_RESOLUTION_REQUEST).show();
	        } else {
	            Log.i(TAG, "This device is not supported.");
	            finish();
	        }
	        return false;
	    }
	    return true;
	}
	
	public void reloadPage() {
		mWebView.post(new Runnable() {
			public void run() {
				mWebView.reload();
			}
		});
	}
	
	public void doWebViewPopup(String url) {
		Intent myIntent = new Intent(getApplicationContext(), WebViewPopup.class);
		myIntent.putExtra("URL", url);
	    startActivityForResult(myIntent, 0);
	}

	public void getFile(int callbackId) {
		this.mJsCallback = callbackId;
		String[] permissions = {android.Manifest.permission.READ_EXTERNAL_STORAGE};
		// Without the permission, only the request is made; onRequestPermissionsResult calls
		// getFile again with the saved id once it is granted.
		if(!hasPermissions(this, permissions)) {
			ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST_FILE);
		}
		else {
			Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
			fileIntent.setType("*/*");
			fileIntent.addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(fileIntent, GET_FILE);
		}
	}

	public static boolean hasPermissions(Context context, String... permissions) {
		// Below API 23, permissions are granted at install, so the method returns true. A null
		// context or null permissions also returns true.
		if (Build.VERSION.SDK_INT >= 23 && context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	public void takePhoto(int callbackId) {
		this.mJsCallback = callbackId;
		String[] permissions = {android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
		if(!hasPermissions(this, permissions)) {
			ActivityCompat.requestPermissions(this, permissions, MY_PERMISSIONS_REQUEST_PHOTO);
		}
		else {
			try
			{
				// Inserts an empty MediaStore image row for the camera to fill. Any failure here
				// or in launching the camera shows a localized toast instead.
				this.mPhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
				Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, this.mPhotoUri);
				startActivityForResult(pictureIntent, TAKE_PICTURE);
			}
			catch(Exception e) {
				doToastLocalized("MainActivity_opening_camera_error");
			}
		}
	}

    /**
     * On a grant, repeats the original request with the saved mJsCallback.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case MY_PERMISSIONS_REQUEST_PHOTO:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					takePhoto(mJsCallback);
				}
                break;
            case MY_PERMISSIONS_REQUEST_FILE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					getFile(mJsCallback);
				}
                break;
        }
    }

    /**
     * Progress updates keep the page callback alive, so the same callbackId can be used again for
     * later updates.
     */
    public void uploadProgress(JSONObject data, int callbackId) {
    	Log.i(TAG, "PROGRESS:" + data);
    	try {
	    	JSONObject progressObj = new JSONObject();
	    	progressObj.put("callbackId", callbackId);
	    	progressObj.put("err", JSONObject.NULL);
	    	progressObj.put("data", data);
			doJsCallback(progressObj, false);
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
    }

	public boolean setData(String key, String value) {
		// Mode 0 is MODE_PRIVATE.
		SharedPreferences settings = getSharedPreferences(DATASTORE_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		// apply writes asynchronously, so the method returns true before the write completes.
		editor.apply();
		return true;
	}

	public String getData(String key) {
		SharedPreferences settings = getSharedPreferences(DATASTORE_NAME, 0);
		// A missing key returns an empty string.
		return settings.getString(key, "");
	}

	public boolean clearData() {
		getSharedPreferences(DATASTORE_NAME, 0).edit().clear().apply();
		return true;
	}

	public boolean removeData(String key) {
		getSharedPreferences(DATASTORE_NAME, 0).edit().remove(key).apply();
		return true;
	}

	/**
	 * Keys of the intent extras read by onCreate and onNewIntent.
	 */
	public static final class Parameters {
		public static final String GO_TO_OBJ = "goToObj";
		public static final String SHOW_NOTIFICATIONS_DLG = "showNotificationsDlg";
	}
	

}
