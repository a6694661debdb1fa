package com.briroro.recorder;

import android.app.Notification;

/** Reports a service that could not go to the foreground, with the notification it tried. */
public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static void reportForegroundError(int notificationId, Notification notification, Exception e) {
        String channel = notification == null ? null
                : android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ? notification.getChannelId() : null;
        String message = "startForeground failed: id=" + notificationId + " channel=" + channel;
        Logger.error("ErrorReporter", message, e);
        try {
            CrashReportHub.reportMessage(message, e);
        } catch (IllegalStateException notInitialised) {
            Logger.warn("ErrorReporter", "error collector not started");
        }
    }
}
