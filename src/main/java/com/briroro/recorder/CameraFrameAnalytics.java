/*
 * Sends camera-frame analytics through AnalyticsReporter.logEvent. Taps are logged as "click" and
 * displays as "show", both tagged with page "camera_frame". Selections are logged as "other", with
 * the event name carried inside the bundle.
 */
package com.briroro.recorder;

import android.os.Bundle;

public class CameraFrameAnalytics {

    public static void trackClick(String eventName) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "camera_frame");
        bundle.putString("btn", eventName);
        AnalyticsReporter.logEvent("click", bundle);
    }

    public static void trackShow(String param) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "camera_frame");
        bundle.putString("type", param);
        AnalyticsReporter.logEvent("show", bundle);
    }

    public static void trackSelection(String operationType, String params) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "camera_frame_selected");
        bundle.putString("type", operationType);
        bundle.putString("value", params);
        AnalyticsReporter.logEvent("other", bundle);
    }
}
