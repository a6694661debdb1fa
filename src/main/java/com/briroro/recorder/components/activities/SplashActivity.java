/*
 * Entry screen that drives a permission flow through PermissionRequester, cancels the
 * "SCENE_GUIDE" notification and reports an app open. An activity result with request code 2346
 * advances the flow one step. On destroy it unregisters a home-key monitor and, in the background,
 * parses two pipe values into scene and function-switch settings.
 */
package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.briroro.recorder.AnalyticsReporter;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.FunctionSwitchParser;
import com.briroro.recorder.HomeKeyMonitor;
import com.briroro.recorder.NotificationCanceller;
import com.briroro.recorder.PermissionRequester;
import com.briroro.recorder.PipeManager;
import com.briroro.recorder.SceneConfig;
import com.briroro.recorder.ThreadUtils;

public class SplashActivity extends BaseTrackedActivity implements PermissionRequester.ActivityHost {
    private PermissionRequester requester;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is its own host; nextStep runs once here and again after each matching
        // activity result.
        requester = new PermissionRequester(this);
        requester.nextStep();

        NotificationCanceller.cancel(getApplicationContext(), "SCENE_GUIDE");

        AnalyticsReporter.reportAppOpen();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2346) {
            requester.nextStep();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        HomeKeyMonitor.unregister(SplashActivity.this, "say");
        // Runs after super.onDestroy on a background thread, with this activity passed as the
        // context to PipeManager.
        ThreadUtils.runInBackground(this::applyPipeConfigs);
    }

    private void applyPipeConfigs() {
        PipeManager pipe = PipeManager.getInstance(this);
        // Pipe value 5 is parsed as scene config and value 6 as function switches.
        SceneConfig.parse(pipe.getPipeValue(5));
        FunctionSwitchParser.parseFunctionSwitch(
                pipe.getPipeValue(6));
    }

    @Override
    public String getPageName() {
        return this.getClass().getName();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public boolean needsSetupCheck() {
        return false;
    }
}
