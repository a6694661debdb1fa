/*
 * Sends GIF-recording analytics through AnalyticsReporter: start and stop taps as click events for
 * page gif_record_window, and error stops and durations as other events.
 */
package com.briroro.recorder;

import android.os.Bundle;

public class GifRecordAnalytics {

    public static void logStartClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "gif_record_window");
        bundle.putString("btn", "record_start");
        AnalyticsReporter.logEvent("click", bundle);
    }

    public static void logStopClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "gif_record_window");
        bundle.putString("btn", "record_stop");
        AnalyticsReporter.logEvent("click", bundle);
    }

    /**
     * The callers shown pass too_short, other, path_unavailable or screen_off as the cause.
     */
    public static void logStopByError(String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "gif_record_stop_by_error");
        bundle.putString("cause", cause);
        AnalyticsReporter.logEvent("other", bundle);
    }

    /**
     * Duration in milliseconds, measured from just before start is called.
     */
    public static void logDuration(long duration) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "gif_record_duration");
        bundle.putLong("value", duration);
        AnalyticsReporter.logEvent("other", bundle);
    }
}
