package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.fenix.videoeditor.screenrecorder.R;

/**
 * Shown when the system UI crashed while the screen-capture prompt was up: offers the overlay
 * permission, which lets the app work around the crash, then closes.
 */
public class SystemUIAlertDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setTitle(R.string.fenix_repair_system_ui_crash)
                .setMessage(R.string.fenix_allow_repair_system_ui_crash_prompt)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> openOverlaySettings())
                .setNegativeButton(android.R.string.cancel, null)
                .setOnDismissListener(dialog -> finish())
                .show();
    }

    private void openOverlaySettings() {
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName())));
        }
    }
}
