/*
 * Reports splash-ad interactions to AnalyticsReporter as Bundles that carry the caller's message
 * and value strings. Ad taps and skip taps share the "click" event with page "splash_ad" and
 * differ only in the btn field. Show completion is logged under "other" and names itself in an
 * event field instead.
 */
package com.briroro.recorder;

import android.os.Bundle;

public class SplashAdAnalytics {

    /**
     * 광고를 누르면 로그가 남는다.
     */
    public static void logSplashAdClick(String message, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "splash_ad");
        bundle.putString("btn", "ad");
        bundle.putString("message", message);
        bundle.putString("value", value);
        AnalyticsReporter.logEvent("click", bundle);
    }

    /**
     * 건너뛰기 버튼을 누르면 로그가 남는다.
     */
    public static void logSplashSkipClick(String message, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "splash_ad");
        bundle.putString("btn", "skip");
        bundle.putString("message", message);
        bundle.putString("value", value);
        AnalyticsReporter.logEvent("click", bundle);
    }

    /**
     * 스플래시 광고 표시가 끝나면 로그가 남는다.
     */
    public static void logSplashAdShowComplete(String message, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "splash_ad_show_complete");
        bundle.putString("message", message);
        bundle.putString("value", value);
        AnalyticsReporter.logEvent("other", bundle);
    }
}
