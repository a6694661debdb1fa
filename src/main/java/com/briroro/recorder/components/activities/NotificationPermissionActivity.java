/*
 * Forwards any activity result to a callback held in a static field, then closes itself. finish()
 * clears that field, so a stored callback is invoked for at most one result.
 */
package com.briroro.recorder.components.activities;

import android.content.Intent;
import android.os.Bundle;

import com.briroro.recorder.BaseTrackedActivity;

public class NotificationPermissionActivity extends BaseTrackedActivity {

    /**
     * Static, so it is shared by every instance. It is read in onActivityResult and cleared in
     * finish().
     */
    private static PermissionResultCallback pendingCallback;

    public interface PermissionResultCallback {
        void onResult();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PermissionResultCallback callback = pendingCallback;
        if (callback != null) {
            callback.onResult();
        }
        finish();
    }

    @Override
    public void finish() {
        pendingCallback = null;
        super.finish();
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }
}
