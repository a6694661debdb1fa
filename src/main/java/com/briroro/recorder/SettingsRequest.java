package com.briroro.recorder;

import com.briroro.recorder.components.activities.PermissionActivity;

/** Opens the app's settings page so the user can grant permissions there, then reports back. */
public class SettingsRequest {
    private final PermissionSource source;
    private Runnable returnAction;

    SettingsRequest(PermissionSource source) {
        this.source = source;
    }

    /** The page lists all of the app's permissions; the ones asked for are not preselected. */
    public SettingsRequest permissions(String... permissions) {
        return this;
    }

    public SettingsRequest onReturn(Runnable action) {
        this.returnAction = action;
        return this;
    }

    public void launch() {
        PermissionActivity.launchSettings(source.getContext(), new PermissionActivity.Callback() {
            @Override
            public void retryAfterDelay() {
                if (returnAction != null) {
                    returnAction.run();
                }
            }
        });
    }
}
