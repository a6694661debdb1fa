package com.briroro.recorder;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/** Whether the app may post notifications (the user's notification setting for the app). */
public final class FeatureConfig {
    private final Context context;

    private FeatureConfig(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public static FeatureConfig getInstance(Context context) {
        return new FeatureConfig(context);
    }

    public boolean isEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public boolean isNotifyGranted() {
        return isEnabled();
    }

    /** Once notifications are allowed, the notification permission guide has nothing left to ask. */
    public boolean isNotificationGuideShown() {
        return isEnabled();
    }
}
