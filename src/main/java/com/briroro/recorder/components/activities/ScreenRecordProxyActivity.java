/*
 * Reports an app-open event through AnalyticsReporter and finishes at once, showing no UI.
 */
package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.os.Bundle;

import com.briroro.recorder.AnalyticsReporter;

public class ScreenRecordProxyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsReporter.reportAppOpen();
        finish();
    }
}
