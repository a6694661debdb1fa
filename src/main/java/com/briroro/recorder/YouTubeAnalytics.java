/*
 * Static helpers that each send one analytics event through AnalyticsReporter, with a Bundle
 * naming the page, button or outcome. Page views use "show", the fix button uses "click", and the
 * start-live result after fixing the time uses "success" or "fail". These last two put their
 * detail under an "event" key instead of "page".
 */
package com.briroro.recorder;

import android.os.Bundle;

public class YouTubeAnalytics {

    public static void logLiveCreatePage() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_create");
        AnalyticsReporter.logEvent("show", bundle);
    }

    /**
     * This and logFixConfusionClick share the page value, so they can be matched as
     * shown-versus-clicked.
     */
    public static void logFixConfusionShown() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_fix_confusion_time_dialog");
        AnalyticsReporter.logEvent("show", bundle);
    }

    public static void logFixConfusionClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_fix_confusion_time_dialog");
        bundle.putString("btn", "fix");
        AnalyticsReporter.logEvent("click", bundle);
    }

    public static void logFixConfusionSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "after_youtube_fix_confusion_time_success_start_live_success");
        AnalyticsReporter.logEvent("success", bundle);
    }

    public static void logFixConfusionFailure() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "after_youtube_fix_confusion_time_success_start_live_fail");
        AnalyticsReporter.logEvent("fail", bundle);
    }
}
