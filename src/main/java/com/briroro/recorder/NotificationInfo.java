/*
 * Assembles a platform Notification from custom RemoteViews and a click intent, and bundles it
 * with the id, tag, callback and channel id used to post it. NotificationBuilder's setters only
 * store state. build calls createBuilder, which sets a dismiss broadcast, icons and auto-cancel,
 * then createClickIntent, which wraps the caller's intent in a broadcast to FenixReceiver. Both
 * broadcasts carry the notification id and tag as extras, and the wrapped intent's target class
 * and action are copied in as extras for the receiver. build returns null when no small icon
 * resource exists or the platform lacks a needed method.
 */
package com.briroro.recorder;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.components.receivers.FenixReceiver;

/**
 * Result of NotificationBuilder.build: id and tag identify the notification, and channelId is
 * derived from the id.
 */
public class NotificationInfo {
    public int id;
    public String tag;
    public Notification notification;
    public NotificationCallback listener;
    public String channelId;

    public interface NotificationCallback {
        void onAction();
    }

    public static class NotificationBuilder {
        private RemoteViews contentView;
        private RemoteViews bigContentView;
        private Intent contentIntent;
        private Intent extraIntent;
        private CharSequence contentText;
        private NotificationCallback callback;
        private int requestCode = 0;
        /**
         * Defaults are request code 0 and a one-shot PendingIntent; setRequestCode and
         * setPendingFlags override them.
         */
        private int pendingFlags = PendingIntent.FLAG_ONE_SHOT;
        private Context context;
        private int id;
        private String tag;
        private String channelId;

        public NotificationBuilder(Context context, int mId, String tag) {
            this.context = context;
            id = mId;
            this.tag = tag;
            // One channel name per id: id 203 gives com.fenix.videoeditor.screenrecorder.203. The
            // compat builder only takes this channel on Android O and later.
            channelId = "com.fenix.videoeditor.screenrecorder." + mId;
        }

        /**
         * Throws IllegalArgumentException for id -1 or a null or empty tag. Both the dismiss and
         * the click intents call this, so a bad id or tag fails build before any PendingIntent is
         * made.
         */
        private Intent createIdentityIntent() {
            Logger.log("dnbir", "create pending intent , mId=" + id + ",mTag=" + tag);
            if (id == -1 || TextUtils.isEmpty(tag)) {
                throw new IllegalArgumentException("Please set notification id&tag!");
            }
            Intent identity = new Intent();
            identity.putExtra("notification_id", id);
            identity.putExtra("notification_tag", tag);
            return identity;
        }

        /**
         * Order matters: createBuilder runs first and may return null, then the click
         * PendingIntent is made, and only then the Notification. The custom views are set on the
         * built Notification, replacing what the compat builder produced, and a null contentView
         * throws. A NoSuchMethodError from the platform is reported and yields null.
         */
        protected NotificationInfo build() {
            NotificationCompat.Builder builder = createBuilder(context);
            if (builder == null) {
                return null;
            }
            if (contentText != null) {
                builder.setContentText(contentText);
            }
            builder.setContentIntent(createClickIntent(context));
            try {
                Notification notification = builder.build();
                if (contentView != null) {
                    notification.contentView = contentView;
                } else {
                    throw new IllegalArgumentException("Notification contentView is null!");
                }
                if (bigContentView != null) {
                    notification.bigContentView = bigContentView;
                }
                // The assignment replaces all flags the builder set with FLAG_AUTO_CANCEL alone;
                // the current time is then stamped as the notification time.
                notification.flags = Notification.FLAG_AUTO_CANCEL;
                notification.when = System.currentTimeMillis();

                NotificationInfo notificationInfo = new NotificationInfo();
                notificationInfo.id = id;
                notificationInfo.tag = tag;
                notificationInfo.notification = notification;
                notificationInfo.listener = callback;
                notificationInfo.channelId = channelId;
                return notificationInfo;
            } catch (NoSuchMethodError e) {
                AnalyticsReporter.reportCrash(e);
            }
            return null;
        }

        /**
         * Records where the wrapped intent was meant to go. Its class goes in as target_class, its
         * flags as activity_flag when that class is an Activity, and its action as target_action.
         * An unknown class name is only printed, and the class extras are skipped. For an Activity
         * target, the wrapped intent's own flags are then set to those of dest.
         */
        private void mergeIntent(Intent dest, Intent intent) {
            ComponentName componentName = intent.getComponent();
            Logger.log("dnbir", "handleIntent,componentName=" + componentName);
            if (componentName != null) {
                Class activity = null;
                try {
                    activity = Class.forName(componentName.getClassName());
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                if (activity != null) {
                    dest.putExtra("target_class", activity);
                    if (Activity.class.isAssignableFrom(activity)) {
                        int activityFlag = intent.getFlags();
                        Logger.log("dnbir", "handleIntent,flags=" + activityFlag);
                        dest.putExtra("activity_flag", activityFlag);
                        intent.setFlags(dest.getFlags());
                    }
                }
            }

            String action = intent.getAction();
            if (action != null) {
                dest.putExtra("target_action", action);
            }
        }

        protected NotificationCompat.Builder createBuilder(Context context) {
            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder = new NotificationCompat.Builder(context, channelId);
            } else {
                builder = new NotificationCompat.Builder(context);
            }
            // Dismissing the notification sends this broadcast with the identity extras. fillIn
            // merges extras but keeps this action and component, because FILL_IN_ACTION and
            // FILL_IN_COMPONENT are not passed.
            Intent intentDismiss = new Intent(context, FenixReceiver.class);
            intentDismiss.setAction("com.briroro.recorder.NOTIFICATION_CLEAR_MANUALLY");
            intentDismiss.fillIn(createIdentityIntent(), Intent.FILL_IN_DATA);
            if (extraIntent != null) {
                mergeIntent(intentDismiss, extraIntent);
                intentDismiss.fillIn(extraIntent, Intent.FILL_IN_DATA);
            }
            // The request code is the notification id, so each id has its own dismiss
            // PendingIntent, and a later build for the same id updates its extras.
            builder.setDeleteIntent(PendingIntent.getBroadcast(context, id, intentDismiss, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT));
            builder.setPriority(1000);
            BitmapDrawable drawable = ((BitmapDrawable) context.getResources().getDrawable(R.mipmap.ic_launcher_noti));
            Bitmap bitmap = drawable.getBitmap();
            if (bitmap != null) {
                builder.setLargeIcon(bitmap);
            }
            // Prefers the dedicated notification icon and falls back to the launcher icon; with
            // neither it returns null, which makes build return null.
            if (ResourceUtils.exists(R.drawable.fenix_notification_icon)) {
                builder.setSmallIcon(R.drawable.fenix_notification_icon);
            } else if (ResourceUtils.exists(R.mipmap.ic_launcher_noti)) {
                builder.setSmallIcon(R.mipmap.ic_launcher_noti);
            } else {
                return null;
            }
            builder.setAutoCancel(true);
            return builder;
        }

        protected PendingIntent createClickIntent(Context context) {
            Intent okIntent = new Intent(context, FenixReceiver.class);
            okIntent.setAction("com.briroro.recorder.NOTIFICATION_CLICK");
            okIntent.fillIn(createIdentityIntent(), Intent.FILL_IN_DATA);
            // A missing click intent throws IllegalArgumentException. delete_by_type is added when
            // the wrapped intent has no extras or carries delete_by_id_tag; the scene-guide
            // intent, for example, carries delete_by_id_tag and so gets both.
            if (contentIntent != null) {
                if (contentIntent.getExtras() == null || contentIntent.getExtras().containsKey("delete_by_id_tag")) {
                    okIntent.putExtra("delete_by_type", true);
                }
                mergeIntent(okIntent, contentIntent);
                okIntent.fillIn(contentIntent, Intent.FILL_IN_DATA);
            } else {
                throw new IllegalArgumentException("Notification click intent is null!");
            }
            // The caller's request code and flags decide whether this PendingIntent replaces an
            // earlier one with the same code and action.
            return PendingIntent.getBroadcast(context, requestCode, okIntent, pendingFlags);
        }

        public NotificationBuilder setContentText(CharSequence contentText) {
            this.contentText = contentText;
            return this;
        }

        public NotificationBuilder setContentIntent(Intent contentIntent) {
            this.contentIntent = contentIntent;
            return this;
        }

        public NotificationBuilder setContentView(RemoteViews contentView) {
            this.contentView = contentView;
            return this;
        }

        public NotificationBuilder setBigContentView(RemoteViews bigContentView) {
            this.bigContentView = bigContentView;
            return this;
        }

        public NotificationBuilder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public NotificationBuilder setPendingFlags(int pendingFlags) {
            this.pendingFlags = pendingFlags;
            return this;
        }
    }
}
