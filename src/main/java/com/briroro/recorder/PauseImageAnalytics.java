/*
 * Builds Bundles for pause-image and live-setting analytics and logs them through
 * AnalyticsReporter. Button taps are logged as click and a completed pause-image set as success.
 * Most bundles name the page and button; the success bundle names an event instead, and the
 * platform is included wherever a platform argument is taken.
 */
package com.briroro.recorder;

import android.os.Bundle;

public class PauseImageAnalytics {
    public static void reportPauseImageSetting(String platform, boolean enabled) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_setting");
        bundle.putString("platform", platform);
        bundle.putString("btn", "pause_image");
        // The state is inverted: enabled true logs 0 and enabled false logs 1.
        bundle.putInt("state", !enabled ? 1 : 0);
        AnalyticsReporter.logEvent("click", bundle);
    }

    public static void reportCoverPickSelect(String platform, boolean enabled) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_coverpick");
        bundle.putString("platform", platform);
        bundle.putString("btn", "live_pause_select");
        bundle.putInt("state", !enabled ? 1 : 0);
        AnalyticsReporter.logEvent("click", bundle);
    }

    /**
     * Uses an event key instead of page and btn, with the same inverted state value.
     */
    public static void reportPauseImageSuccess(String platform, boolean enabled) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "youtube_live_pause_image_set_success");
        bundle.putString("platform", platform);
        bundle.putInt("state", !enabled ? 1 : 0);
        AnalyticsReporter.logEvent("success", bundle);
    }

    /**
     * Carries no state field; the change and reset taps differ only in btn.
     */
    public static void reportPauseImageChange(String platform) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_pause_image_dialog");
        bundle.putString("platform", platform);
        bundle.putString("btn", "change");
        AnalyticsReporter.logEvent("click", bundle);
    }

    public static void reportPauseImageReset(String platform) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_pause_image_dialog");
        bundle.putString("platform", platform);
        bundle.putString("btn", "reset");
        AnalyticsReporter.logEvent("click", bundle);
    }

    /**
     * The only report here without a platform field.
     */
    public static void reportWithdrawClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "youtube_live_setting");
        bundle.putString("btn", "withdraw");
        AnalyticsReporter.logEvent("click", bundle);
    }
    
}
