/*
 * Shows a dialog asking the user to enable the floating-window permission and closes the activity
 * as soon as that dialog is dismissed. Confirming logs the click, starts WindowPermissionActivity
 * with a callback and then dismisses the dialog. As a result, the page is already finishing when
 * results come back through the callback. The callback launches the floating window on grant and
 * shows a retry toast on grant or end. On error it opens a failure page and turns retry off, and
 * on denial it does nothing.
 */
package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.FloatPermissionManager;
import com.briroro.recorder.FloatingWindowLogger;
import com.briroro.recorder.NotificationGuide;
import com.briroro.recorder.AppSettings;

public class WindowPermissionFunctionGuideActivity extends BaseTrackedActivity {

    /**
     * Adds FLAG_ACTIVITY_NEW_TASK for non-Activity contexts, which the platform requires when
     * starting an activity from outside one.
     */
    public static void launch(Context context) {
        Intent intent = new Intent(context, WindowPermissionFunctionGuideActivity.class);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fenix_window_permission_guide_layout);
        // Clearing FLAG_FULLSCREEN keeps the status bar visible while the dialog is shown.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        onShow();
        FloatingWindowLogger.logFloatingDialogShown();
    }

    private void onShow() {
        final WindowPermissionFunctionGuideActivity activity = this;

        // The dialog is cancelable, so a back press also dismisses it. Every way of dismissing it
        // reaches onDialogDismissed(), which finishes the page.
        new CustomDialog.CustomDialogBuilder(this).
                setTitle(null).
                setContentView(createDialogView(this)).
                setCancelable(true).
                setPositiveButton(R.string.fenix_common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FloatingWindowLogger.logFloatingDialogEnableClick();

                        WindowPermissionActivity.startPermissionRequest(
                                WindowPermissionFunctionGuideActivity.this, new WindowPermissionActivity.PermissionCallback() {
                                    @Override
                                    public void onRequestStart() {
                                        // The start event only decides whether to open the extra
                                        // guide page. Nothing else reacts to it.
                                        if (FloatPermissionManager.getInstance().shouldShowMiuiGuide()) {
                                            MiUIWindowPermissionFloatGuideActivity.start(WindowPermissionFunctionGuideActivity.this);
                                        }
                                    }

                                    @Override
                                    public void onRequestGrant() {
                                        // On grant the floating window is launched first, followed
                                        // by the same retry toast that onRequestEnd shows.
                                        NotificationGuide.launchFloatWindow(WindowPermissionFunctionGuideActivity.this,
                                                false);
                                        ToastUtils.showLongToast(R.string.fenix_enable_pop_window_retry_feature);
                                    }

                                    @Override
                                    public void onRequestDenied() {
                                    }

                                    @Override
                                    public void onRequestEnd() {
                                        ToastUtils.showLongToast(R.string.fenix_enable_pop_window_retry_feature);
                                    }

                                    @Override
                                    public void onRequestError() {
                                        // On error the failure page is opened, and retry is
                                        // switched off in the stored settings so it is not offered
                                        // again through that setting.
                                        RequestPermissionFailureActivity.startFailure(
                                                WindowPermissionFunctionGuideActivity.this,
                                                2);
                                        AppSettings.getInstance(WindowPermissionFunctionGuideActivity.this).setRetryEnabled(
                                                false);
                                    }
                                }, "dialog");

                        // Dismissing here fires the dismiss listener, so the page finishes right
                        // after the request has been started.
                        dialog.dismiss();
                    }
                }).
                setOnDismissListener(dialog -> activity.onDialogDismissed(dialog)).
                create().show();
    }

    /**
     * The dialog argument is unused; any dismissal ends the page.
     */
    private void onDialogDismissed(DialogInterface dialog) {
        finish();
    }

    private View createDialogView(Context context) {
        View content = LayoutInflater.from(context).inflate(
                R.layout.fenix_emoji_dialog_layout, null);

        ((ImageView) content.findViewById(R.id.emoji_icon)).
                setImageResource(R.drawable.fenix_emoji_smile);
        content.findViewById(R.id.emoji_title).setVisibility(View.GONE);

        ((TextView) content.findViewById(R.id.emoji_message)).
                setText(getGuideMessage(context));

        return content;
    }

    /**
     * Two ROM type strings select specific messages. Any other value, including null, which
     * TextUtils.equals accepts, falls back to the generic overlay tip. Every message takes the app
     * name as its argument.
     */
    private String getGuideMessage(Context context) {
        String appName = context.getString(R.string.app_name);
        String type = FloatPermissionManager.getInstance().getRomType();
        if (TextUtils.equals(type, "xiaomi")) {
           return context.getString(R.string.fenix_miui_alert_perm_msg, appName);
        } else if (TextUtils.equals(type, "oppo")) {
            return context.getString(R.string.fenix_turn_on_float_window_permission_prompt, appName);
        }
        return context.getString(R.string.fenix_request_draw_overlay_permission_new_tip, appName);
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

}
