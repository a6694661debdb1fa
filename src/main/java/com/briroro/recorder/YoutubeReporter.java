/*
 * Logs YouTube API calls to AnalyticsReporter under the "other" category. Each call packs its kind
 * and details into a Bundle whose "event" value is always "youtube_api_call".
 */
package com.briroro.recorder;

import android.os.Bundle;

public class YoutubeReporter {
    public interface OnReportListener {
        void onReport(String cmd, String name, String params);
    }

    public static void reportYoutubeApiCall(String event, String message, String value, String source) {
        Bundle bundle = new Bundle();
        // The parameters shift by one key: event goes under "message", message under "value",
        // value under "source", and source under "platform".
        bundle.putString("event", "youtube_api_call");
        bundle.putString("message", event);
        bundle.putString("value", message);
        bundle.putString("source", value);
        bundle.putString("platform", source);
        AnalyticsReporter.logEvent("other", bundle);
    }

    public static void reportListWithSource(String value, String source, String platform) {
        reportYoutubeApiCall("list", value, source, platform);
    }

    public static void reportList(String value, String source) {
        // Passes null as the last argument, so the bundle's "platform" entry holds null.
        reportYoutubeApiCall("list", value, source, null);
    }

    public static void reportTransition(String value, String source, String platform) {
        reportYoutubeApiCall("transition", value, source, platform);
    }

    public static void reportSet(String value, String source) {
        reportYoutubeApiCall("set", value, source, null);
    }
}
