/*
 * Reuses the YouTube web sign-in flow of YoutubeLiveEnabledActivity as a repair step. start clears
 * the Rcyff setting before opening it. Reaching the dashboard runs the overridden onShow, which
 * restores the setting, shows a toast and finishes. Leaving early through back asks for
 * confirmation, and confirming exits with the setting still off.
 */
package com.briroro.recorder.components.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.LiveToolsSettings;
import com.briroro.recorder.ToastUtils;

public class YoutubeConnectFailedRepairActivity extends YoutubeLiveEnabledActivity {

    /**
     * Set only when the dashboard is reached; until then back opens the warning dialog instead of
     * closing.
     */
    private boolean repairDone = false;

    public static void start(Context context) {
        LiveToolsSettings.getInstance(context).setRcyffEnabled(false);
        Intent intent = new Intent(context, YoutubeConnectFailedRepairActivity.class);
        context.startActivity(intent);
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    /**
     * Replaces the parent's setResult(RESULT_OK) with a toast, and this is the only path that
     * turns the setting back on.
     */
    @Override
    protected void onShow() {
        ToastUtils.showLongToast(R.string.fenix_attempted_fix_youtube_connect_problem);
        repairDone = true;
        LiveToolsSettings.getInstance(this).setRcyffEnabled(true);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The inherited title-bar back button also calls onBackPressed, so it shows the same
        // warning. After repair, super still applies the parent's backAllowed check.
        if (!repairDone) {
            showLeaveWarningDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showLeaveWarningDialog() {
        View contentView = LayoutInflater.from(this)
                .inflate(R.layout.fenix_emoji_dialog_layout, null);
        contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((ImageView) contentView.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.fenix_delete_dialog_icon);
        contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) contentView.findViewById(R.id.emoji_message)).setText(R.string.fenix_leave_fix_youtube_connect_problem_page_warning);
        new CustomDialog.CustomDialogBuilder(this)
                .setTitle(null)
                .setView(contentView)
                .setCancelable(true)
                .setPositiveButton(R.string.fenix_common_confirm, (dialog, which) -> onExitConfirmed(dialog, which))
                .setNegativeButton(R.string.fenix_common_cancel, null)
                .show();
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        ToastUtils.showLongToast(R.string.fenix_interrupt_fix_youtube_connect_problem_warning);
        dialog.dismiss();
        finish();
    }
}
