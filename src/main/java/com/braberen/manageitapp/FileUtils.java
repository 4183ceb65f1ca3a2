/*
 * Maps a Uri to a file-system path for callers that need a real file: a file: Uri gives its own
 * path, a content: Uri is asked for MediaStore's _data column, and every other case yields null.
 */
package com.braberen.manageitapp;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class FileUtils {

	/**
	 * The path on the file system behind a file: Uri, or behind a content: Uri whose provider gives
	 * one in MediaStore's _data column; null where none can be had.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			String[] projection = {MediaStore.MediaColumns.DATA};
			try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
				// Only the first row is read; an empty cursor, or a null one from a provider that
				// gives no answer, falls through to null.
				if (cursor != null && cursor.moveToFirst()) {
					int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
					if (column >= 0) {
						return cursor.getString(column);
					}
				}
			} catch (RuntimeException e) {
				// Exceptions from the provider are only logged, so the caller gets null instead of
				// a failure.
				e.printStackTrace();
			}
		}
		return null;
	}
}
