package com.briroro.recorder;

import android.util.Log;

/** The app's logger: tagged messages to logcat; the short and long names the callers use are aliases. */
public final class Logger {
    private static final String DEFAULT_TAG = "Recorder";

    /** Debug drawing (OutputSurface's clear colour) is off in this build. */
    private static final boolean enabled = false;

    private Logger() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    private static Throwable first(Throwable[] t) {
        return t.length == 0 ? null : t[0];
    }

    public static void log(Object msg) {
        Log.d(DEFAULT_TAG, String.valueOf(msg));
    }

    public static void v(String tag, Object msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, Object msg, Throwable... t) {
        Log.d(tag, String.valueOf(msg), first(t));
    }

    public static void i(String tag, Object msg, Throwable... t) {
        Log.i(tag, String.valueOf(msg), first(t));
    }

    public static void w(String tag, Object msg, Throwable... t) {
        Log.w(tag, String.valueOf(msg), first(t));
    }

    public static void e(String tag, Object msg, Throwable... t) {
        Log.e(tag, String.valueOf(msg), first(t));
    }

    public static void log(String tag, Object msg, Throwable... t) { d(tag, msg, t); }
    public static void debug(String tag, Object msg, Throwable... t) { d(tag, msg, t); }
    public static void info(String tag, Object msg, Throwable... t) { i(tag, msg, t); }
    public static void warn(String tag, Object msg, Throwable... t) { w(tag, msg, t); }
    public static void warning(String tag, Object msg) { w(tag, msg); }
    public static void error(String tag, Object msg, Throwable... t) { e(tag, msg, t); }
    public static void logError(String tag, Throwable t) { e(tag, t, t); }
    public static void logError(String tag, Object msg, Throwable t) { e(tag, msg, t); }
}
