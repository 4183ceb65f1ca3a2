package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google sign-in. The sign-in screen belongs to Play services; it returns an Intent
 * whose extra "serverAuthCode" holds the signed-in account's server auth code.
 */
public final class Auth {
	public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>();
	public static final SignInApi GoogleSignInApi = new SignInApi();

	public static final class SignInApi {
		public Intent getSignInIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
					.setPackage(GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_PACKAGE);
		}

		/** A success only where the returned Intent carries a server auth code. */
		public GoogleSignInResult getSignInResultFromIntent(Intent data) {
			// Only this string extra decides success here; the library reads the status and
			// account its sign-in screen returns.
			String authCode = data == null ? null : data.getStringExtra("serverAuthCode");
			if (authCode == null) {
				return new GoogleSignInResult(null);
			}
			return new GoogleSignInResult(new GoogleSignInAccount(authCode));
		}
	}
}
