/*
 * Logs GIF-conversion analytics: a save click, a success, and a failure with its cause, each as a
 * Bundle passed to AnalyticsReporter.logEvent under click, success or fail.
 */
package com.briroro.recorder;

import android.os.Bundle;

public class GifReport {
    public static void reportSaveClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "gif_convert");
        bundle.putString("btn", "save");
        AnalyticsReporter.logEvent("click", bundle);
    }

    public static void reportConvertSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "gif_convert_success");
        AnalyticsReporter.logEvent("success", bundle);
    }

    /**
     * message is stored unchanged under the cause key.
     */
    public static void reportConvertFail(String message) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "gif_convert_fail");
        bundle.putString("cause", message);
        AnalyticsReporter.logEvent("fail", bundle);
    }
}
