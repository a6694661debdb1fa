/*
 * Error screen shown when an RTMP stream fails to start: the activity exists only to host a custom
 * dialog. Dismissing the dialog in any way finishes the activity, and the modify button dismisses
 * it and opens EditServerActivity with source "launch_fail".
 */
package com.briroro.recorder.components.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.QuitBroadcastActivity;

public class RTMPServerStartErrorActivity extends QuitBroadcastActivity {
    private CustomDialog errorDialog;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers pass the application context.
     */
    public static void launch(Context context) {
        Intent activity = new Intent(context, RTMPServerStartErrorActivity.class);
        activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(activity);
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View dlgView = LayoutInflater.from(this).inflate(R.layout.
                fenix_live_rtmp_server_edit_dialog_layout, null);
        errorDialog = new CustomDialog(this);
        errorDialog.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        errorDialog.setView(dlgView);
        // A tap outside dismisses the dialog, which finishes the activity through
        // onDialogDismissed.
        errorDialog.setCanceledOnTouchOutside(true);
        errorDialog.setOnDismissListener(this::onDialogDismissed);
        errorDialog.setMargin(0);
        errorDialog.show();

        dlgView.findViewById(R.id.modify_btn).setOnClickListener(this::onModifyClicked);
    }

    private void onDialogDismissed(DialogInterface dialogInterface) {
        finish();
    }

    private void onModifyClicked(View view) {
        // Dismissing also runs onDialogDismissed, so this activity finishes while the edit screen
        // is launched.
        errorDialog.dismiss();
        EditServerActivity.launchForKecsi(this, "launch_fail");
    }

    @Override
    public String getAffinity() {
        return "rtmp";
    }
}
