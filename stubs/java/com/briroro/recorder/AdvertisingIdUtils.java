package com.briroro.recorder;

import android.content.Context;

/**
 * Stand-in for Google Play services' advertising id: there are no Play services here, so there
 * is no advertising id (callers send "").
 */
public final class AdvertisingIdUtils {
    private AdvertisingIdUtils() {
    }

    public static String getAdvertisingId(Context context) {
        return null;
    }
}
