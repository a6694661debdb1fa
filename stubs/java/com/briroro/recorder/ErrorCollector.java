package com.briroro.recorder;

import android.content.Context;

/**
 * Stand-in for the maker's error-collector SDK: once enabled, uncaught exceptions and the app's
 * own error reports (CrashReportHub) reach the given ProcessLogger.
 */
public final class ErrorCollector {
    private ErrorCollector() {
    }

    /** The collector's settings, filled in by the application at start. */
    public static class ErrorCollectorBuilder {
        public Context context;
        public boolean enabled;
    }

    public static void init(ErrorCollectorBuilder builder, final ProcessLogger logger) {
        if (!builder.enabled) {
            return;
        }
        CrashReportHub.initialize(builder.context, logger);
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            logger.logException(error);
            if (previous != null) {
                previous.uncaughtException(thread, error);
            }
        });
    }
}
