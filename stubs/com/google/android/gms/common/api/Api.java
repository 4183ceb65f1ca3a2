package com.google.android.gms.common.api;

/** Stand-in for a Google Play services API that a GoogleApiClient can be built with; O is its options' type. */
public final class Api<O> {
}
