/*
 * Packs a share-icon click (type, value, extra and source) into a Bundle tagged share_icon_click
 * and sends it to AnalyticsReporter under "other".
 */
package com.briroro.recorder;

import android.os.Bundle;

public class ShareAnalytics {

    public static void logShareIconClick(int type, String value, String extra, String source) {
        Bundle bd = new Bundle();
        bd.putString("event", "share_icon_click");
        bd.putInt("type", type);
        bd.putString("value", value);
        bd.putString("extra", extra);
        bd.putString("source", source);
        AnalyticsReporter.logEvent("other", bd);
    }
}
