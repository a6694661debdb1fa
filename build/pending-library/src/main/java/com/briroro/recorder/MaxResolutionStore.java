package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The largest video sizes the device's encoder was found to take, landscape and portrait, kept
 * across starts. A size of -1 marks a search that found none.
 */
public class MaxResolutionStore {

    private static SharedPreferences prefs() {
        return FenixRecorderApplication.getAppContext().getSharedPreferences("max_resolution", Context.MODE_PRIVATE);
    }

    /** Null until a search has stored a size. */
    public static int[] getLandMaxSize() {
        return get("land");
    }

    public static int[] getPortMaxSize() {
        return get("port");
    }

    public static void setLandMaxSize(int width, int height) {
        prefs().edit().putInt("land_w", width).putInt("land_h", height).apply();
    }

    public static void setPortMaxSize(int width, int height) {
        prefs().edit().putInt("port_w", width).putInt("port_h", height).apply();
    }

    private static int[] get(String key) {
        SharedPreferences prefs = prefs();
        if (!prefs.contains(key + "_w")) {
            return null;
        }
        return new int[] {prefs.getInt(key + "_w", -1), prefs.getInt(key + "_h", -1)};
    }
}
