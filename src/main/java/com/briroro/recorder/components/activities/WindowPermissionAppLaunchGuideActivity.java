/*
 * Shows a guide explaining the floating-window permission, then either starts
 * WindowPermissionActivity or reports a refusal. launch() stores the caller's callback in a static
 * field and passes the source as an extra, and onCreate will not run without a source. The inner
 * callback given to WindowPermissionActivity forwards each event to the stored callback. It closes
 * this page after every event except onRequestStart. finish() clears the static callback, so
 * events arriving after the page closes are dropped.
 */
package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.Logger;
import com.briroro.recorder.FloatPermissionManager;
import com.briroro.recorder.FloatingWindowLogger;
import com.briroro.recorder.AppSettings;

public class WindowPermissionAppLaunchGuideActivity extends BaseTrackedActivity implements View.OnClickListener {

    private static WindowPermissionActivity.PermissionCallback callback;

    /**
     * An empty or null source adds no extra. onCreate then finishes without calling the callback,
     * so the caller receives no event at all.
     */
    public static void launch(Context context, String source, WindowPermissionActivity.PermissionCallback c) {
        callback = c;

        Intent intent = new Intent(context, WindowPermissionAppLaunchGuideActivity.class);
        if (!TextUtils.isEmpty(source)) {
            intent.putExtra("extra_source", source);
        }
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private View guideView;

    private CheckBox checkBox;

    private String source;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_window_permission_guide_layout);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        source = intent.getStringExtra("extra_source");
        if (TextUtils.isEmpty(source)) {
            finish();
            return;
        }

        onHide();
        FloatingWindowLogger.logFloatingGuideShown(source);
    }

    private void onHide() {
        // A ViewStub can be inflated only once, so the inflated view is kept and reused on later
        // calls.
        if (guideView == null) {
            guideView = ((ViewStub) findViewById(R.id.guide_view)).inflate();
        }
        ((TextView) guideView.findViewById(R.id.fenix_window_permission_guide_tips)).setText(
                getString(R.string.fenix_turn_on_pop_window_prompt, getString(R.string.app_name)));

        loadGuideGif((ImageView) guideView.findViewById(R.id.fenix_window_permission_guide_gif));

        TextView okBtn = findViewById(R.id.fenix_ok_btn);
        okBtn.setOnClickListener(this);

        TextView cancelBtn = findViewById(R.id.fenix_cancel_btn);
        cancelBtn.setOnClickListener(this);

        TextView singleOkBtn = findViewById(R.id.fenix_single_ok_btn);
        singleOkBtn.setOnClickListener(this);
        View checkboxGroup = findViewById(R.id.fenix_window_permission_guide_checkbox_group);
        checkBox = findViewById(R.id.fenix_window_permission_guide_checkbox);

        // Clicks on the box itself are forwarded to the group, so both paths end in
        // toggleCheckbox(). The new state is the negation of the stored setting, not of the box: a
        // stored false sets the box checked and saves true.
        checkboxGroup.setOnClickListener(v -> WindowPermissionAppLaunchGuideActivity.this.toggleCheckbox(v));
        checkBox.setOnClickListener(v -> performClickOn(checkboxGroup, v));

        // When opened from settings, only the single OK button stays usable. INVISIBLE keeps the
        // space of the OK button and checkbox group, while GONE removes the cancel button from the
        // layout.
        boolean isEnter = TextUtils.equals(source, "settings");
        if (isEnter) {
            okBtn.setVisibility(View.INVISIBLE);
            cancelBtn.setVisibility(View.GONE);
            checkboxGroup.setVisibility(View.INVISIBLE);

            singleOkBtn.setVisibility(View.VISIBLE);
        }
    }

    private void toggleCheckbox(View view) {
        boolean isChecked = !AppSettings.getInstance(this).isFloatGuideChecked();
        checkBox.setChecked(isChecked);
        AppSettings.getInstance(this).setFloatGuideChecked(isChecked);
    }

    /**
     * The second view is ignored; only the group's click listener runs.
     */
    private static void performClickOn(View view, View v) {
        view.performClick();
    }

    private void loadGuideGif(ImageView imageView) {
        FloatPermissionManager.getInstance().showGuideImage(this, imageView);
    }

    @Override
    public void onClick(View v) {
        // Both OK buttons take the same path, and any other id does nothing.
        switch (v.getId()) {
            case R.id.fenix_ok_btn:
            case R.id.fenix_single_ok_btn:
                requestWindowPermission();
                break;
            case R.id.fenix_cancel_btn:
                declinePermission();
                break;
        }

    }

    /**
     * The checkbox state is logged before the request starts. The source passed on is "page", not
     * the source this page was opened with.
     */
    private void requestWindowPermission() {
        FloatingWindowLogger.logFloatingGuideEnableClick(checkBox.isChecked(), source);

        WindowPermissionActivity.startPermissionRequest(this, new WindowPermissionActivity.PermissionCallback() {
            @Override
            public void onRequestStart() {
                if (callback != null) {
                    callback.onRequestStart();
                }
                // After relaying the start, an extra guide page opens when the manager asks for
                // it, and this page stays open.
                if (FloatPermissionManager.getInstance().shouldShowMiuiGuide()) {
                    MiUIWindowPermissionFloatGuideActivity.start(WindowPermissionAppLaunchGuideActivity.this);
                }
            }

            @Override
            public void onRequestGrant() {
                if (callback != null) {
                    callback.onRequestGrant();
                }
                finish();
            }

            @Override
            public void onRequestDenied() {
                if (callback != null) {
                    callback.onRequestDenied();
                }
                finish();
            }

            @Override
            public void onRequestEnd() {
                if (callback != null) {
                    callback.onRequestEnd();
                }
                finish();
            }

            @Override
            public void onRequestError() {
                if (callback != null) {
                    callback.onRequestError();
                }
                finish();
            }
        }, "page");
    }

    /**
     * Cancel reports a denial and closes the page without requesting anything.
     */
    private void declinePermission() {
        FloatingWindowLogger.logNotiButtonClick(checkBox.isChecked());
        if (callback != null) {
            callback.onRequestDenied();
        }
        finish();

    }

    /**
     * Back counts as a denial, the same as cancel, but it logs through Logger instead of the click
     * event.
     */
    @Override
    public void onBackPressed() {
        Logger.log("WindowPermissionGuideActivity", "onBackPressed" + callback);
        if (callback != null) {
            callback.onRequestDenied();
        }
        finish();
    }

    @Override
    public void finish() {
        // Clearing the callback after closing makes repeated finish() calls from inner events
        // harmless, and any later event finds null.
        super.finish();
        callback = null;
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    @Override
    public boolean needsSetupCheck() {
        return false;
    }
}
