package com.google.android.gms.common.api;

/** Stand-in for Google Play services' OAuth scope: the sign-in screen of this stand-in asks for none. */
public final class Scope {
	/**
	 * scopeUri is dropped; the library keeps it.
	 */
	public Scope(String scopeUri) {
	}
}
