/*
 * Builds analytics bundles for recording start failures, recording errors and automatic
 * save-location changes, and hands each to AnalyticsReporter under an event category.
 */
package com.briroro.recorder;

import android.os.Bundle;

public class RecordEvents {

    public static void reportStartFail(String reason) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "start_record_fail");
        bundle.putString("cause", reason);
        AnalyticsReporter.logEvent("other", bundle);
    }

    /**
     * Reports the exception as a crash first, then logs a "fail" event. The message and cause fall
     * back to the class name when getMessage() is null, and the cause is left out when there is
     * none.
     */
    public static void reportError(Exception e) {
        AnalyticsReporter.reportCrash(e);
        Bundle bundle = new Bundle();
        bundle.putString("event", "record_fail");
        bundle.putString("message", e.getMessage() != null ? e.getMessage() : e.getClass().getName());
        Throwable cause = e.getCause();
        if (cause != null) {
            bundle.putString("cause", cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName());
        }
        AnalyticsReporter.logEvent("fail", bundle);
    }

    public static void reportSaveLocationChanged(String source) {

        Bundle bundle = new Bundle();
        bundle.putString("event", "auto_change_save_location");
        bundle.putString("source", source);
        AnalyticsReporter.logEvent("other", bundle);
    }
}
