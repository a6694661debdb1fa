/*
 * Defines what a source of the status notification must supply. It must build the notification and
 * its channel, accept events forwarded by its owner and report content changes through
 * RefreshListener. release frees its resources before the source is replaced.
 */
package com.briroro.recorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.os.Bundle;

public abstract class NotificationProvider {
    public interface RefreshListener {
        /**
         * Called by a provider when its content has changed, so the owner rebuilds and posts
         * again.
         */
        void onRefresh();
    }

    public abstract Notification buildNotification();

    public abstract NotificationChannel createChannel();

    public abstract void handleEvent(Context context, String eventName, Bundle bundle);

    public abstract void setRefreshListener(RefreshListener listener);

    public abstract void release();
}
