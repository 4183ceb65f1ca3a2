package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;

/** Stand-in for Google Drive's API in Play services: it offers Drive's open-file picker. */
public final class Drive {
	public static final Api<Void> API = new Api<>();
	public static final DriveApi DriveApi = new DriveApi();

	public static final class DriveApi {
		public OpenFileActivityBuilder newOpenFileActivityBuilder() {
			return new OpenFileActivityBuilder();
		}
	}
}
