package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

/**
 * An invisible activity that shows the system permission prompt (or the app's settings page)
 * and tells the waiting request when the user is done.
 */
public class PermissionActivity extends Activity {
    private static final String KEY_PERMISSIONS = "permissions";
    private static final String KEY_SETTINGS = "settings";
    private static final int REQUEST_CODE = 1;

    public interface Callback {
        void retryAfterDelay();
    }

    private static Callback pendingCallback;

    public static void launch(Context context, String[] permissions, Callback callback) {
        start(context, new Intent(context, PermissionActivity.class)
                .putExtra(KEY_PERMISSIONS, permissions), callback);
    }

    public static void launchSettings(Context context, Callback callback) {
        start(context, new Intent(context, PermissionActivity.class)
                .putExtra(KEY_SETTINGS, true), callback);
    }

    private static void start(Context context, Intent intent, Callback callback) {
        pendingCallback = callback;
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        Intent intent = getIntent();
        String[] permissions = intent.getStringArrayExtra(KEY_PERMISSIONS);
        if (intent.getBooleanExtra(KEY_SETTINGS, false)) {
            startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null)), REQUEST_CODE);
        } else if (permissions != null && permissions.length > 0
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, REQUEST_CODE);
        } else {
            done();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        done();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        done();
    }

    private void done() {
        Callback callback = pendingCallback;
        pendingCallback = null;
        finish();
        if (callback != null) {
            callback.retryAfterDelay();
        }
    }
}
