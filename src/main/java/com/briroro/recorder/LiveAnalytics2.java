package com.briroro.recorder;

import android.os.Bundle;

public class LiveAnalytics2 {

    /**
     * Every event is tagged with the platform dialog page plus the given button name.
     */
    public static void reportButtonClick(String buttonName) {
        Bundle params = new Bundle();
        params.putString("page", "live_select_dialog");
        params.putString("btn", buttonName);
        AnalyticsReporter.logEvent("click", params);
    }
}
