/*
 * Logs home screen analytics through AnalyticsReporter. Cloud cards are registered with putPending
 * while loading. The two banner-shown methods log a "show" event only while the item still has a
 * non-empty pending value, then drop it, so each registered item is reported at most once. The
 * click methods log every call.
 */
package com.briroro.recorder;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class HomeStatsReporter {
    /**
     * Keyed by ListItem identity, because ListItem does not override equals or hashCode. An entry
     * stays until its item is reported as shown.
     */
    private static Map<ListItem, String> pendingValues = new HashMap<>();

    public static void putPending(ListItem item, String value) {
        pendingValues.put(item, value);
    }

    public static void reportBannerImageShown(ListItem item, String value) {
        // The pending value only gates the event; the logged "value" is the caller's argument.
        String pending = pendingValues.get(item);
        if (!TextUtils.isEmpty(pending)) {
            Bundle params = new Bundle();
            params.putString("page", "home_banner_page");
            params.putString("type", "image");
            params.putString("value", value);
            AnalyticsReporter.logEvent("show", params);

            pendingValues.remove(item);
        }
    }

    public static void reportBannerVideoShown(ListItem item, String value) {
        String pending = pendingValues.get(item);
        if (!TextUtils.isEmpty(pending)) {
            Bundle params = new Bundle();
            params.putString("page", "home_banner_page");
            params.putString("type", "video");
            params.putString("value", value);
            AnalyticsReporter.logEvent("show", params);

            pendingValues.remove(item);
        }
    }

    public static void reportLocalVideoClick(String value) {
        Bundle params = new Bundle();
        params.putString("page", "home_local_video");
        params.putString("btn", "video");
        params.putString("value", value);
        AnalyticsReporter.logEvent("click", params);
    }

    public static void reportLocalImageClick(String value) {
        Bundle params = new Bundle();
        // Both local click events share page "home_local_video" and are told apart only by "btn".
        params.putString("page", "home_local_video");
        params.putString("btn", "image");
        params.putString("value", value);
        AnalyticsReporter.logEvent("click", params);
    }
}
