/*
 * Shows a short guide overlay asking the user to allow background pop-up windows, then closes
 * itself. The guide appears 500 ms after creation, and after that the close button, a tap on the
 * root view, the home key or a 5 second timer each finish the screen without a transition
 * animation.
 */
package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.HomeKeyMonitor;
import com.briroro.recorder.ThreadUtils;

/**
 *
 * Activity that guides users to allow background pop-up windows on MIUIs.
 *
 */

public class MiUIWindowPermissionFloatGuideActivity extends BaseTrackedActivity {

    private View guideView;

    /**
     * Opts this screen out of the base activity's setup check.
     */
    @Override
    public boolean needsSetupCheck() {
        return false;
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, MiUIWindowPermissionFloatGuideActivity.class);
        // Starting an activity from a non-Activity context requires a new task.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_window_permission_guide_layout);

        scheduleGuide();
    }

    private void scheduleGuide() {
        // The guide is inflated after a 500 ms delay rather than in onCreate.
        ThreadUtils.postDelayed(this::showGuide, 500);
    }

    private void showGuide() {
        // The stub can be inflated only once, so the inflated view is kept.
        if (guideView == null) {
            guideView = ((ViewStub) findViewById(R.id.miui_guidance_view)).inflate();
        }

        View downView = guideView.findViewById(R.id.miui_guidance_root_view);
        ((TextView)guideView.findViewById(R.id.hint)).setText(R.string.fenix_guide_open_popup_window_permission_text);
        guideView.findViewById(R.id.close).setOnClickListener(this::onCloseClicked);
        downView.setOnClickListener(this::onRootClicked);

        // Auto-closes 5 seconds after the guide appears.
        ThreadUtils.postDelayed(this::finish, 5000);
        registerHomeKeyListener();
    }

    private void onCloseClicked(View view) {
        finish();
    }

    private void onRootClicked(View view) {
        finish();
    }

    private void registerHomeKeyListener() {
        HomeKeyMonitor.register(this,
                "MiUIWindowPermissionFloatGuideActivity", this::onHomeKey);
    }

    /**
     * Returning true reports the home press as handled after closing.
     */
    private boolean onHomeKey() {
        finish();
        return true;
    }

    @Override
    public void finish() {
        super.finish();
        // Zero resources suppress the exit animation.
        overridePendingTransition(0, 0);
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }
}
