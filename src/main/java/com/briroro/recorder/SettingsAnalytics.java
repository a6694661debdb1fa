/*
 * Reports settings-screen analytics through AnalyticsReporter, one static method per event, each
 * building a fresh Bundle. Clicks and page views send "click" or "show" with a "page" key, and
 * clicks add a "btn" key. Video parameter changes send "other" with an "event" name and the value
 * exactly as passed in.
 */
package com.briroro.recorder;

import android.os.Bundle;

public class SettingsAnalytics {
    public static void logTouchGuideClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "home_setting");
        bundle.putString("btn", "touch_guide");
        AnalyticsReporter.logEvent("click", bundle);
    }

    /**
     * Shares its page value with logWindowCardEnable; only the event name and the btn key tell the
     * two apart.
     */
    public static void logWindowCardShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "setting_window_card_page");
        AnalyticsReporter.logEvent("show", bundle);
    }

    public static void logWindowCardEnable() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "setting_window_card_page");
        bundle.putString("btn", "enable");
        AnalyticsReporter.logEvent("click", bundle);
    }

    /**
     * Mirrors the window card pair above, using the notify card page value.
     */
    public static void logNotifyCardShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "setting_notify_card_page");
        AnalyticsReporter.logEvent("show", bundle);
    }

    public static void logNotifyCardEnable() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "setting_notify_card_page");
        bundle.putString("btn", "enable");
        AnalyticsReporter.logEvent("click", bundle);
    }

    /**
     * The caller formats the value; it goes into the bundle unchanged.
     */
    public static void logResolutionChange(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "modify_video_resolution");
        bundle.putString("value", value);
        AnalyticsReporter.logEvent("other", bundle);
    }

    public static void logBitrateChange(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "modify_video_bitrate");
        bundle.putString("value", value);
        AnalyticsReporter.logEvent("other", bundle);
    }

    public static void logFramerateChange(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "modify_video_framerate");
        bundle.putString("value", value);
        AnalyticsReporter.logEvent("other", bundle);
    }
}
