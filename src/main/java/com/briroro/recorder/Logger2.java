package com.briroro.recorder;

/**
 * Tagged logging for the media engine, through Logger; the names the callers use are aliases.
 */
public final class Logger2 {

    /** Debug drawing (GroupFilter's clear colour) is off in this build. */
    private static final boolean enabled = false;

    private Logger2() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void log(String msg) { Logger.i("Logger2", msg); }
    public static void log(String tag, String msg) { Logger.i(tag, msg); }
    public static void logInfo(String tag, String msg) { Logger.i(tag, msg); }
    public static void info(String tag, String msg) { Logger.i(tag, msg); }
    public static void log(String tag, String msg, Throwable e) { Logger.w(tag, msg, e); }
    public static void warn(String tag, String msg) { Logger.w(tag, msg); }
    public static void w(String tag, String msg) { Logger.w(tag, msg); }
    public static void logException(String tag, String msg, Throwable e) { Logger.e(tag, msg, e); }
    public static void e(String tag, String msg, Throwable e) { Logger.e(tag, msg, e); }
    public static void logError(String tag, String msg) { Logger.e(tag, msg); }
    public static void error(String tag, String msg) { Logger.e(tag, msg); }
    public static void debug(String tag, String msg) { Logger.d(tag, msg); }
    public static void d(String tag, String msg) { Logger.d(tag, msg); }
    public static void c(String tag, String msg) { Logger.v(tag, msg); }
}
