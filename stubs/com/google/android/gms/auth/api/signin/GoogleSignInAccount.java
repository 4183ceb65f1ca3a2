package com.google.android.gms.auth.api.signin;

/** Stand-in for a signed-in Google account. */
public class GoogleSignInAccount {
	private final String mServerAuthCode;

	public GoogleSignInAccount(String serverAuthCode) {
		mServerAuthCode = serverAuthCode;
	}

	public String getServerAuthCode() {
		return mServerAuthCode;
	}
}
