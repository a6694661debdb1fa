package com.briroro.recorder;

import android.content.Context;

/**
 * The build's feature switch: this is the international build (Google Play market and rating,
 * overseas share targets and accounts).
 */
public final class FeatureSwitch {
    private static final boolean INTERNATIONAL = true;

    private FeatureSwitch() {
    }

    /** Lock of the preference stores that are built lazily. */
    public static final class StoreLock {
        private StoreLock() {
        }
    }

    public static boolean isEnabled() {
        return INTERNATIONAL;
    }

    public static boolean isEnabled(Context context) {
        return INTERNATIONAL;
    }

    public static boolean isInternational(Context context) {
        return INTERNATIONAL;
    }

    public static boolean isOverseas(Context context) {
        return INTERNATIONAL;
    }

    public static boolean isAccountEnabled(Context context) {
        return INTERNATIONAL;
    }

    public static boolean isMarketEnabled() {
        return INTERNATIONAL;
    }

    public static boolean isGooglePlayAvailable() {
        return INTERNATIONAL;
    }
}
