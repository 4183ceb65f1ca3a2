package com.google.android.gms.auth;

import android.content.Context;

/** Stand-in for Google's auth utilities. No token is cached on this device, so none is left to invalidate. */
public final class GoogleAuthUtil {
	/**
	 * Empty, while the library removes the token from its cache.
	 */
	public static void invalidateToken(Context context, String token) {
	}
}
