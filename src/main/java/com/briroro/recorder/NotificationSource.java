/*
 * Supplies a notification's click intent and its collapsed custom layout.
 */
package com.briroro.recorder;

import android.content.Intent;
import android.widget.RemoteViews;

interface NotificationSource {
    Intent getIntent();

    RemoteViews getRemoteViews();
}
