package com.briroro.recorder;

import android.util.Log;

/** The app's logger: tagged messages to logcat. */
public final class Logger {
    private static final String DEFAULT_TAG = "Recorder";

    private Logger() {
    }

    private static String text(Object msg) {
        return String.valueOf(msg);
    }

    public static void log(Object msg) {
        Log.d(DEFAULT_TAG, text(msg));
    }

    public static void log(String tag, Object msg) {
        Log.d(tag, text(msg));
    }

    public static void log(String tag, Object msg, Throwable t) {
        Log.d(tag, text(msg), t);
    }

    public static void v(String tag, Object msg) {
        Log.v(tag, text(msg));
    }

    public static void d(String tag, Object msg) {
        Log.d(tag, text(msg));
    }

    public static void d(String tag, Object msg, Throwable t) {
        Log.d(tag, text(msg), t);
    }

    public static void debug(String tag, Object msg) {
        Log.d(tag, text(msg));
    }

    public static void debug(String tag, Object msg, Throwable t) {
        Log.d(tag, text(msg), t);
    }

    public static void i(String tag, Object msg) {
        Log.i(tag, text(msg));
    }

    public static void i(String tag, Object msg, Throwable t) {
        Log.i(tag, text(msg), t);
    }

    public static void info(String tag, Object msg) {
        Log.i(tag, text(msg));
    }

    public static void info(String tag, Object msg, Throwable t) {
        Log.i(tag, text(msg), t);
    }

    public static void w(String tag, Object msg) {
        Log.w(tag, text(msg));
    }

    public static void w(String tag, Object msg, Throwable t) {
        Log.w(tag, text(msg), t);
    }

    public static void warn(String tag, Object msg) {
        Log.w(tag, text(msg));
    }

    public static void warn(String tag, Object msg, Throwable t) {
        Log.w(tag, text(msg), t);
    }

    public static void warning(String tag, Object msg) {
        Log.w(tag, text(msg));
    }

    public static void e(String tag, Object msg) {
        Log.e(tag, text(msg));
    }

    public static void e(String tag, Object msg, Throwable t) {
        Log.e(tag, text(msg), t);
    }

    public static void error(String tag, Object msg) {
        Log.e(tag, text(msg));
    }

    public static void error(String tag, Object msg, Throwable t) {
        Log.e(tag, text(msg), t);
    }

    public static void logError(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t), t);
    }

    public static void logError(String tag, Object msg, Throwable t) {
        Log.e(tag, text(msg), t);
    }
}
