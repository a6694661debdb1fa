package com.briroro.recorder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;

/** Posts the app's built notifications and cancels them by tag and id, or by tag alone. */
public class NotificationCanceller {

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static void post(Context context, NotificationInfo info) {
        if (info == null || info.notification == null) {
            return;
        }
        NotificationManager manager = manager(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && info.channelId != null
                && manager.getNotificationChannel(info.channelId) == null) {
            manager.createNotificationChannel(new NotificationChannel(info.channelId, info.channelId,
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        manager.notify(info.tag, info.id, info.notification);
    }

    public static void postNotification(Context context, NotificationInfo info) {
        post(context, info);
    }

    public static void cancel(Context context, String tag, int id) {
        manager(context).cancel(tag, id);
    }

    /** Cancels every notification of this app posted under the tag, whatever its id. */
    public static void cancelByTag(Context context, String tag) {
        NotificationManager manager = manager(context);
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if (tag.equals(notification.getTag())) {
                manager.cancel(tag, notification.getId());
            }
        }
    }

    public static void cancel(Context context, String tag) {
        cancelByTag(context, tag);
    }
}
