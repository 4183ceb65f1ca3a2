/*
 * Robolectric tests of the bridge's takePhoto and getFile, from the permission request through the
 * started screen to the callback the page receives. MediaProvider is registered under MediaStore's
 * authority so that the camera's insert and the later path query have answers, and grantAndStart
 * plays the user's permission grant and returns the screen the app opens next. The expected
 * callbacks show which Uris reduce to a path and which give the
 * UNSUPPORTED_ANDROID_EXTERNAL_SERVICE error.
 */
package com.braberen.manageitapp;

import static com.braberen.manageitapp.MainActivityTest.bridge;
import static com.braberen.manageitapp.MainActivityTest.doCallbackArguments;
import static com.braberen.manageitapp.MainActivityTest.loaded;
import static com.braberen.manageitapp.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PickingTest {
	/** MediaStore as the device has it: each row's file lies under /storage/emulated/0/DCIM/. */
	public static class MediaProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Every query answers one row holding only the _data column, whatever projection is
			// asked, so FileUtils.getPath finds its column.
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
			// The file name is the Uri's last segment, so a Uri ending in 31 gives
			// /storage/emulated/0/DCIM/31.jpg.
			cursor.addRow(new Object[] {"/storage/emulated/0/DCIM/" + uri.getLastPathSegment() + ".jpg"});
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Every insert returns the given Uri with id 31 appended, which is where the 31 in the
			// expected photo path comes from.
			return ContentUris.withAppendedId(uri, 31);
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Grants what the app asked for, as the user would, and returns the screen that it then starts. */
	static ShadowActivity.IntentForResult grantAndStart(MainActivity activity) {
		// Reads the permissions the app asked for last, grants them in the shadow application so
		// later checks pass, then reports them to the activity as the system would.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		int[] granted = new int[request.requestedPermissions.length]; // each PERMISSION_GRANTED, 0
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		// The app is expected to start its screen from onRequestPermissionsResult; otherwise this
		// returns null.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	@Test
	public void photoPathReachesTheCallback() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		MainActivity activity = start(new Intent()).get();
		bridge(activity).takePhoto(3);

		ShadowActivity.IntentForResult camera = grantAndStart(activity);
		// The camera is started with the image-capture action once the permissions are granted.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The result intent is null, so the photo's path has to come from the Uri the app inserted
		// before starting the camera, read back through MediaProvider's query.
		shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertEquals("{\"callbackId\":3,\"err\":null,\"data\":\"\\/storage\\/emulated\\/0\\/DCIM\\/31.jpg\"}, true",
				doCallbackArguments(loaded(activity)));
	}

	@Test
	public void withoutACameraTheToastIsLocalized() {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		// With the permissions already granted, takePhoto asks for nothing and goes straight to
		// starting the camera.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// checkActivities makes starting an activity that nothing resolves fail, which is how a
		// device without a camera app looks here.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		MainActivity activity = start(new Intent()).get();
		bridge(activity).takePhoto(3);
		// The failure reaches the page as a localized toast request naming a string id, not as a
		// callback error.
		assertEquals("javascript:android.doLocalizedToast('{\"stringId\":\"MainActivity_opening_camera_error\"}')",
				loaded(activity));
	}

	@Test
	public void pickedFilePathReachesTheCallback() throws Exception {
		MainActivity activity = start(new Intent()).get();
		bridge(activity).getFile(4);

		// Without an earlier grant the app asks for a permission first, and the chooser is started
		// only after grantAndStart answers.
		ShadowActivity.IntentForResult chooser = grantAndStart(activity);
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("file:///storage/emulated/0/Download/Bob's-plan.pdf")));
		assertEquals("{\"callbackId\":4,\"err\":null,\"data\":\"\\/storage\\/emulated\\/0\\/Download\\/Bob's-plan.pdf\"}, true",
				doCallbackArguments(loaded(activity)));
	}

	@Test
	public void aFileWithoutAPathGivesAnError() throws Exception {
		// The read permission is granted up front, so the chooser starts at once without a
		// permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		MainActivity activity = start(new Intent()).get();
		bridge(activity).getFile(4);

		ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://com.example.cloud.documents/document/7")));
		assertEquals("{\"callbackId\":4,\"err\":\"UNSUPPORTED_ANDROID_EXTERNAL_SERVICE\",\"data\":null}, true",
				doCallbackArguments(loaded(activity)));
	}
}
