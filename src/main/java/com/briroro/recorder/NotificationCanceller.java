package com.briroro.recorder;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Posts the app's notifications under a tag and id, and takes them down by tag and id or by tag. */
public final class NotificationCanceller {
    private static final Map<String, Set<Integer>> POSTED = new HashMap<>();

    private NotificationCanceller() {
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static synchronized void post(Context context, NotificationInfo info) {
        if (info == null || info.notification == null) {
            return;
        }
        manager(context).notify(info.tag, info.id, info.notification);
        Set<Integer> ids = POSTED.get(info.tag);
        if (ids == null) {
            ids = new HashSet<>();
            POSTED.put(info.tag, ids);
        }
        ids.add(info.id);
    }

    public static void postNotification(Context context, NotificationInfo info) {
        post(context, info);
    }

    public static synchronized void cancel(Context context, String tag, int id) {
        manager(context).cancel(tag, id);
        Set<Integer> ids = POSTED.get(tag);
        if (ids != null) {
            ids.remove(id);
        }
    }

    /** Takes down every notification posted under the tag. */
    public static synchronized void cancelByTag(Context context, String tag) {
        NotificationManager nm = manager(context);
        Set<Integer> ids = POSTED.remove(tag);
        if (ids != null) {
            for (int id : ids) {
                nm.cancel(tag, id);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (StatusBarNotification n : nm.getActiveNotifications()) {
                if (tag != null && tag.equals(n.getTag())) {
                    nm.cancel(n.getTag(), n.getId());
                }
            }
        }
    }

    public static void cancel(Context context, String tag) {
        cancelByTag(context, tag);
    }
}
