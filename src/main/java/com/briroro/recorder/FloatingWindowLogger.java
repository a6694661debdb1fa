/*
 * Sends analytics events for the floating-window guide page, the floating-window guide dialog and
 * the notification permission dialog. Each method fills a new Bundle whose page or event key names
 * the screen or outcome. It passes that Bundle to AnalyticsReporter.logEvent under a show, click,
 * fail or success event name. Boolean checkbox states become the strings selected or unselected.
 */
package com.briroro.recorder;

import android.os.Bundle;

public class FloatingWindowLogger {
    public static void logFloatingGuideShown(String source) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "floating_window_guide");
        bundle.putString("source", source);
        AnalyticsReporter.logEvent("show", bundle);
    }

    /**
     * Logged as a click on the guide page's enable button, with the checkbox state and the source
     * that opened the page.
     */
    public static void logFloatingGuideEnableClick(boolean selected, String source) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "floating_window_guide");
        bundle.putString("btn", "enable");
        bundle.putString("state", selected ? "selected" : "unselected");
        bundle.putString("source", source);
        AnalyticsReporter.logEvent("click", bundle);
    }

    /**
     * Same page and state format as the enable click, but for the use_noti button and without a
     * source.
     */
    public static void logNotiButtonClick(boolean selected) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "floating_window_guide");
        bundle.putString("btn", "use_noti");
        bundle.putString("state", selected ? "selected" : "unselected");
        AnalyticsReporter.logEvent("click", bundle);
    }

    /**
     * Failure and success events identify themselves with an event key instead of a page key; the
     * failure carries a free-form value.
     */
    public static void logFloatingOpenFail(String value) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "fail_to_open_floating_window_page");
        bundle.putString("value", value);
        AnalyticsReporter.logEvent("fail", bundle);
    }

    public static void logFloatingOpenSuccess(String source) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "floating_window_open_success");
        bundle.putString("source", source);
        AnalyticsReporter.logEvent("success", bundle);
    }

    public static void logNotiDialogShown() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "noti_permission_dialog");
        AnalyticsReporter.logEvent("show", bundle);
    }

    /**
     * Unlike the dialog's close click, the enable click also records the source.
     */
    public static void logNotiDialogEnableClick(String source, boolean selected) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "noti_permission_dialog");
        bundle.putString("source", source);
        bundle.putString("btn", "enable");
        bundle.putString("state", selected ? "selected" : "unselected");
        AnalyticsReporter.logEvent("click", bundle);
    }

    public static void logNotiDialogCloseClick(boolean selected) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "noti_permission_dialog");
        bundle.putString("btn", "close");
        bundle.putString("state", selected ? "selected" : "unselected");
        AnalyticsReporter.logEvent("click", bundle);
    }

    public static void logFloatingDialogShown() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "floating_window_guide_dialog");
        AnalyticsReporter.logEvent("show", bundle);
    }

    /**
     * The guide dialog's click carries only the button, with no state or source.
     */
    public static void logFloatingDialogEnableClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "floating_window_guide_dialog");
        bundle.putString("btn", "enable");
        AnalyticsReporter.logEvent("click", bundle);
    }
}
