package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for a Drive file's id, as Drive's picker hands it back in a Parcel. */
public class DriveId implements Parcelable {
	private final String mResourceId;

	private DriveId(String resourceId) {
		mResourceId = resourceId;
	}

	public String getResourceId() {
		return mResourceId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Only the resource id is parceled, unlike the library's fuller format.
		out.writeString(mResourceId);
	}

	public static final Creator<DriveId> CREATOR = new Creator<DriveId>() {
		@Override
		public DriveId createFromParcel(Parcel in) {
			return new DriveId(in.readString());
		}

		@Override
		public DriveId[] newArray(int size) {
			return new DriveId[size];
		}
	};
}
