package com.google.android.gms.common;

/** Stand-in for Google Play services' OAuth scope names. */
public final class Scopes {
	public static final String DRIVE_APPFOLDER = "https://www.googleapis.com/auth/drive.appdata";
	public static final String DRIVE_FILE = "https://www.googleapis.com/auth/drive.file";
	public static final String PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
}
