/*
 * Builds the ongoing notification for a live session. createLiveNotification picks the icons,
 * attaches the custom view from buildLiveRemoteViews and makes a tap on the body send the stop
 * broadcast, while createLiveChannel supplies the matching silent channel. Each button is a small
 * RemoteViews from buildActionButton whose click fires a broadcast to FenixReceiver made by
 * createBroadcastIntent. The static resourceIds array is shared: createLiveNotification reloads it
 * on each call and buildLiveRemoteViews reads it afterwards. Callers must handle a null
 * notification.
 */
package com.briroro.recorder;

import android.support.v4.app.NotificationCompat;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.RemoteViews;

import com.briroro.recorder.components.receivers.FenixReceiver;
import com.tencent.bugly.crashreport.R;

/**
 * Builds the live notification with its stop, pause/resume, comment and
 * toolbox actions.
 */
public class LiveNotificationHelper {

    /**
     * Theme-dependent ids from ThemeResIds. Index 0 is the custom view's layout, and indices 4, 6,
     * 7, 8, 10 and 11 are the icons for toolbox, stop, pause, resume and the two comment variants.
     * Because it is reloaded on every createLiveNotification call, each build uses whatever
     * ThemeResIds returns at that moment.
     */
    private static int[] resourceIds;

    /**
     * audioMode decides whether a pause or resume button appears, and grantedCamera picks the
     * comment icon. The channel id given to the builder is the one createLiveChannel registers.
     */
    public static Notification createLiveNotification(Context context, int audioMode, boolean grantedCamera) {
        // This reload has to come before buildLiveRemoteViews below, which indexes this array.
        resourceIds = ThemeResIds.getResIds();
        int smallIcon;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                "com.fenix.videoeditor.screenrecorder.LiveNotification");
        builder.setContentTitle((CharSequence)context.getString(R.string.app_name));
        // The small icon falls back from fenix_notification_icon to ic_launcher_noti. If neither
        // exists, no notification is built and null is returned.
        if (ResourceUtils.exists(com.fenix.videoeditor.screenrecorder.R.drawable.fenix_notification_icon)) {
            smallIcon = com.fenix.videoeditor.screenrecorder.R.drawable.fenix_notification_icon;
            builder.setSmallIcon(smallIcon);
        } else if (ResourceUtils.exists(com.fenix.videoeditor.screenrecorder.R.mipmap.ic_launcher_noti)) {
            smallIcon = com.fenix.videoeditor.screenrecorder.R.mipmap.ic_launcher_noti;
            builder.setSmallIcon(smallIcon);
        } else {
            return null;
        }
        // The large icon is always taken from ic_launcher_noti, even when the small icon came from
        // the other drawable.
        Drawable drawable = context.getResources().getDrawable(com.fenix.videoeditor.screenrecorder.R.mipmap.ic_launcher_noti);
        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
        }
        // PRIORITY_MAX ranks the notification on devices without channels. Where channels exist,
        // the importance set in createLiveChannel applies instead.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setContent(LiveNotificationHelper.buildLiveRemoteViews(context, audioMode, grantedCamera));
        // An ongoing notification cannot be swiped away by the user.
        builder.setOngoing(true);
        try {
            // A tap on the body sends the same stop action as the stop button.
            // createBroadcastIntent derives the request code from the action, so both resolve to
            // one PendingIntent.
            builder.setContentIntent(LiveNotificationHelper.createBroadcastIntent(context, "com.fenix.videoeditor.screenrecorder.live.notification.stop"));
            return builder.build();
        }
        catch (NoSuchMethodError noSuchMethodError) {
            return null;
        }
    }

    public static NotificationChannel createLiveChannel() {
        // The channel id must match the id passed to the builder above.
        // Lights, vibration and sound are switched off, so repeated updates
        // stay silent.
        NotificationChannel notificationChannel = new NotificationChannel("com.fenix.videoeditor.screenrecorder.LiveNotification", "LiveNotification", NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        notificationChannel.setSound(null, null);
        return notificationChannel;
    }

    /**
     * Starts from the layout at resourceIds[0], clears its button container, and paints the themed
     * background and title as bitmaps. It then appends buttons in this order: stop; pause when
     * audioMode is 1 or resume when it is 2 (any other value adds neither); comment unless the
     * platform is RTMP; toolbox last. Example: audioMode 2 on a non-RTMP platform gives stop,
     * resume, comment, toolbox, while audioMode 0 on RTMP gives stop, toolbox.
     */
    private static RemoteViews buildLiveRemoteViews(Context context, int audioMode, boolean grantedCamera) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), resourceIds[0]);
        remoteViews.setImageViewResource(com.fenix.videoeditor.screenrecorder.R.id.fenix_cn_icon, com.fenix.videoeditor.screenrecorder.R.drawable.fenix_live_notification_icon);
        // Clearing the container first means only the buttons added below appear there.
        remoteViews.removeAllViews(com.fenix.videoeditor.screenrecorder.R.id.fenix_noti_buttons);
        // The background gradient runs between the two theme colors at the angle stored in
        // ThemePrefs.
        remoteViews.setImageViewBitmap(com.fenix.videoeditor.screenrecorder.R.id.fenix_cn_normal_layout_bg, NotificationBitmaps.createGradientBitmap(context, ThemeManager.getInstance().getColor(com.fenix.videoeditor.screenrecorder.R.color.theme_notification_top_bg_start_color), ThemeManager.getInstance().getColor(com.fenix.videoeditor.screenrecorder.R.color.theme_notification_top_bg_end_color), ThemePrefs.getInstance(context).getNotiBgAngle()));
        remoteViews.setImageViewBitmap(com.fenix.videoeditor.screenrecorder.R.id.fenix_cn_title_bitmap, NotificationBitmaps.createTextBitmap(context, context.getString(R.string.app_name)));
        PendingIntent stopIntent = LiveNotificationHelper.createBroadcastIntent(context, "com.fenix.videoeditor.screenrecorder.live.notification.stop");
        RemoteViews stopButton = LiveNotificationHelper.buildActionButton(context, resourceIds[6], stopIntent);
        // All five buttons and their PendingIntents are built up front, whether or not audioMode
        // and the platform check end up adding them.
        RemoteViews pauseButton = LiveNotificationHelper.buildActionButton(context, resourceIds[7], LiveNotificationHelper.createBroadcastIntent(context, "com.fenix.videoeditor.screenrecorder.live.notification.pause"));
        RemoteViews resumeButton = LiveNotificationHelper.buildActionButton(context, resourceIds[8], LiveNotificationHelper.createBroadcastIntent(context, "com.fenix.videoeditor.screenrecorder.live.notification.resume"));
        // The comment icon is resourceIds[10] when camera access was granted and resourceIds[11]
        // otherwise. The broadcast action is the same in both cases.
        RemoteViews commentButton = LiveNotificationHelper.buildActionButton(context, grantedCamera ? resourceIds[10] : resourceIds[11], LiveNotificationHelper.createBroadcastIntent(context, "com.fenix.videoeditor.screenrecorder.live.notification.comment"));
        RemoteViews toolboxButton = LiveNotificationHelper.buildActionButton(context, resourceIds[4], LiveNotificationHelper.createBroadcastIntent(context, "com.fenix.videoeditor.screenrecorder.live.notification.toolsbox"));
        remoteViews.addView(com.fenix.videoeditor.screenrecorder.R.id.fenix_noti_buttons, stopButton);
        if (audioMode == 1) {
            remoteViews.addView(com.fenix.videoeditor.screenrecorder.R.id.fenix_noti_buttons, pauseButton);
        } else if (audioMode == 2) {
            remoteViews.addView(com.fenix.videoeditor.screenrecorder.R.id.fenix_noti_buttons, resumeButton);
        }
        if (!PlatformManager.isPlatform(PlatformManager.PlatformType.RTMP)) {
            remoteViews.addView(com.fenix.videoeditor.screenrecorder.R.id.fenix_noti_buttons, commentButton);
        }
        remoteViews.addView(com.fenix.videoeditor.screenrecorder.R.id.fenix_noti_buttons, toolboxButton);
        return remoteViews;
    }

    /**
     * Inflates the single-button layout, draws the theme drawable for iconId into action_view as a
     * bitmap, and wires its click to pendingIntent.
     */
    private static RemoteViews buildActionButton(Context context, int iconId, PendingIntent pendingIntent) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), com.fenix.videoeditor.screenrecorder.R.layout.fenix_noti_action_btn_layout);
        remoteViews.setImageViewBitmap(com.fenix.videoeditor.screenrecorder.R.id.action_view, NotificationBitmaps.drawableToBitmap(ThemeManager.getInstance().getDrawable(iconId)));
        remoteViews.setOnClickPendingIntent(com.fenix.videoeditor.screenrecorder.R.id.action_view, pendingIntent);
        return remoteViews;
    }

    /**
     * The intent names FenixReceiver explicitly and is limited to this package.
     * FLAG_INCLUDE_STOPPED_PACKAGES lets it match even while the app is in the stopped state.
     */
    private static PendingIntent createBroadcastIntent(Context context, String action) {
        Intent intent = new Intent(context, FenixReceiver.class);
        intent.setAction(action);
        intent.setPackage(context.getPackageName());
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // The request code comes from the action's hash, so one action always maps to the same
        // PendingIntent. FLAG_UPDATE_CURRENT updates that PendingIntent on
        // each rebuild instead of creating a new one.
        return PendingIntent.getBroadcast(context, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
