/*
 * Static helpers over one private preferences file shared by the push code. It holds the JSON
 * array of shown notifications and the account id that notifications must match. Writers use
 * commit, so a value is on disk when the call returns.
 */
package com.braberen.manageitapp;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

public class GcmUtils {
	public static final String NOTIFICATIONS_PREF_KEY = "pushNotifications";
	public static final String ACCOUNTID_PREF_KEY = "associatedAccountId";
	public static final String PREFERENCES_FILENAME = "MIGcmPreferences";

	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
	}

	public static void clearStoredNotifications(Context context){
		SharedPreferences.Editor editor = GcmUtils.getSharedPreferences(context).edit();
		// Stores an empty array rather than removing the key, so getNotifications reads it as no
		// entries.
		JSONArray pendingNotifications = new JSONArray();
		editor.putString(NOTIFICATIONS_PREF_KEY, pendingNotifications.toString());
		editor.commit();
	}

	public static void saveNotifications(Context context, JSONArray pendingNotifications){
		SharedPreferences.Editor editor = GcmUtils.getSharedPreferences(context).edit();
		editor.putString(NOTIFICATIONS_PREF_KEY, pendingNotifications.toString());
		editor.commit();
	}

	public static JSONArray getNotifications(Context context) throws JSONException {
		SharedPreferences prefs = GcmUtils.getSharedPreferences(context);
		// With no stored value a fresh empty array is returned; a malformed stored string makes
		// the constructor throw JSONException.
		String serialized = prefs.getString(NOTIFICATIONS_PREF_KEY, null);
		if(serialized != null)
			return new JSONArray(serialized);

		return new JSONArray();
	}

	public static String getCurrentAccountId(Context context) {
		SharedPreferences prefs = GcmUtils.getSharedPreferences(context);
		// Empty when no account has been associated.
		return prefs.getString(ACCOUNTID_PREF_KEY, "");
	}
}
