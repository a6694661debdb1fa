/*
 * Reads an integer permission type from the launching intent and shows one confirm dialog
 * explaining how to grant the missing permission, then finishes when that dialog is dismissed.
 * Type 1 takes its text from FloatPermissionManager, and type 2 formats a notification guide with
 * the app name. Any other value throws AssertionError.
 */
package com.briroro.recorder.components.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedActivity;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.FloatPermissionManager;

/**
 * PermissionFailureActivity shows failure messages when requesting and obtaining permissions.
 */
public class PermissionFailureActivity extends BaseTrackedActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The default of 0 is returned when the extra is absent, so a launch without
        // "key_permission" reaches the default branch and throws.
        int lackedPermissionType = intent.getIntExtra("key_permission", 0);

        switch (lackedPermissionType) {
            case 1: {
                String messageContent = FloatPermissionManager.getInstance().getPermissionGuideMessage(this);
                showMessageDialog(messageContent);

                break;
            }
            case 2: {
                String appName = getString(R.string.app_name);
                String messageContent = getString(R.string.fenix_allow_notification_permission_guide, appName);
                showMessageDialog(messageContent);
                break;
            }
            default: {
                throw new AssertionError("This should not be the case.");
            }
        }

    }

    private void showMessageDialog(String message) {
        // The confirm button only dismisses the dialog. The dismiss listener then finishes the
        // Activity, so the Activity lasts exactly as long as the dialog.
        new CustomDialog.CustomDialogBuilder(this)
                .setView(createMessageView(message))
                .setTitle(null)
                .setCancelable(true)
                .setPositiveButton(R.string.fenix_common_confirm, (dialog, which) -> dialog.dismiss())
                .setOnDismissListener(dialog -> onDialogDismissed(dialog))
                .show();
    }

    private void onDialogDismissed(DialogInterface dialog) {
        // Without this call the Activity would stay open after the message is gone.
        finish();
    }

    private View createMessageView(String message) {
        // The layout is inflated with a null parent, so its root layout params are not applied.
        // The title is hidden so only the icon and the message show.
        View contentView = LayoutInflater.from(this).inflate(R.layout.fenix_emoji_dialog_layout, null);
        ((ImageView) (contentView.findViewById(R.id.emoji_icon))).setImageResource(R.drawable.fenix_emoji_smile);
        contentView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView textView = contentView.findViewById(R.id.emoji_message);
        textView.setText(message);
        return contentView;
    }

    @Override
    public String getPageName() {
        // Uses the fully qualified class name as the page name that BaseTrackedActivity asks for.
        return getClass().getName();
    }
}
