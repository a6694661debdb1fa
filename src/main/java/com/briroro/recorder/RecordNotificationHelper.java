/*
 * Builds the recording notification for the states 1, 5 and 6, plus its silent channel.
 * createRecordNotification returns null for any other state. Otherwise it pairs a collapsed view
 * from buildRecordRemoteViews with an expanded view from buildRecordCompactRemoteViews, and makes
 * a tap on the body send the state's main action. Both views fill a button container with
 * per-state buttons from buildActionButton, each firing a broadcast made by createBroadcastIntent.
 * Only the expanded view also gets status text, from applyStateText. The static resourceIds array
 * is reloaded first and then read by both view builders.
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
 * Builds the record notification presentations plus their notification
 * channel.
 */
public class RecordNotificationHelper {

    /**
     * Theme-dependent ids from ThemeResIds. Index 0 is the collapsed layout and index 1 the
     * expanded layout. Indices 2 to 9 are the icons for live, home, toolbox, start, stop, pause,
     * resume and close, in that order.
     */
    private static int[] resourceIds;

    /** Build the record notification for the given recording state. */
    public static Notification createRecordNotification(Context context, int state,
                                                        boolean supportsPauseResume) {
        // Loaded before the state check, so even a rejected state reloads the array. The view
        // builders below read it.
        resourceIds = ThemeResIds.getResIds();
        Logger.log("RecNotification", "refresh notification with state:" + state);
        // Only states 1, 5 and 6 have views and actions. For any other value no notification is
        // built; state 3, for example, returns null here.
        if (state != 5 && state != 6 && state != 1) {
            return null;
        }
        int smallIcon;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.fenix.videoeditor.screenrecorder.RecordNotification");
        builder.setContentTitle((CharSequence)context.getString(R.string.app_name));
        // Same icon fallback as the live notification: fenix_notification_icon first, then
        // ic_launcher_noti, otherwise null.
        if (ResourceUtils.exists(com.fenix.videoeditor.screenrecorder.R.drawable.fenix_notification_icon)) {
            smallIcon = com.fenix.videoeditor.screenrecorder.R.drawable.fenix_notification_icon;
            builder.setSmallIcon(smallIcon);
        } else {
            if (!ResourceUtils.exists(com.fenix.videoeditor.screenrecorder.R.mipmap.ic_launcher_noti)) return null;
            smallIcon = com.fenix.videoeditor.screenrecorder.R.mipmap.ic_launcher_noti;
            builder.setSmallIcon(smallIcon);
        }
        // The large icon always comes from ic_launcher_noti, whichever small icon was chosen.
        Drawable drawable = context.getResources().getDrawable(com.fenix.videoeditor.screenrecorder.R.mipmap.ic_launcher_noti);
        Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
        }
        // PRIORITY_MAX applies on devices without channels. Where channels exist, the importance
        // from createRecordChannel governs instead.
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        // Both views get the same state and pause-support flag, so their button rows match. The
        // collapsed view carries no status text.
        builder.setContent(RecordNotificationHelper.buildRecordRemoteViews(context, state, supportsPauseResume));
        // The view from buildRecordCompactRemoteViews is the one shown when the notification is
        // expanded.
        builder.setCustomBigContentView(RecordNotificationHelper.buildRecordCompactRemoteViews(context, state, supportsPauseResume));
        builder.setOngoing(true);
        try {
            // A body tap performs the state's main action: state 5 stops, state 1 starts and state
            // 6 resumes. This matches the label that applyStateText draws on
            // fenix_cn_small_button.
            switch (state) {
                case 5: {
                    builder.setContentIntent(RecordNotificationHelper.createBroadcastIntent(context, "com.briroro.recorder.notification.STOP_RECORD"));
                    break;
                }
                case 1: {
                    builder.setContentIntent(RecordNotificationHelper.createBroadcastIntent(context, "com.briroro.recorder.notification.START_RECORD"));
                    break;
                }
                case 6: {
                    builder.setContentIntent(RecordNotificationHelper.createBroadcastIntent(context, "com.briroro.recorder.notification.RESUME_RECORD"));
                }
            }
            return builder.build();
        }
        catch (NoSuchMethodError noSuchMethodError) {
            AnalyticsReporter.reportCrash(noSuchMethodError);
            return null;
        }
    }

    /**
     * "RecordNotification" is the channel name shown in the system's notification settings.
     */
    public static NotificationChannel createRecordChannel() {
        // The channel id must match the id given to the builder in createRecordNotification.
        // Lights, vibration and sound are off, so each state
        // update stays silent.
        NotificationChannel notificationChannel = new NotificationChannel("com.fenix.videoeditor.screenrecorder.RecordNotification", "RecordNotification", NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.enableLights(false);
        notificationChannel.enableVibration(false);
        notificationChannel.setSound(null, null);
        return notificationChannel;
    }

    /**
     * Draws the status text as bitmaps into three views: the small button label, a title built
     * from both the headline and its subline, and a sub-title showing the subline alone. State 5
     * uses the stop label with the recording strings, state 6 the resume label with the paused
     * strings, and state 1 the start label with the ready strings. Any other state leaves the
     * views untouched.
     */
    private static void applyStateText(Context context, RemoteViews remoteViews, int state) {
        switch (state) {
            case 5: {
                // The button bitmap's background angle comes from ThemePrefs' notification button
                // angle, which is separate from the layout background angles.
                remoteViews.setImageViewBitmap(com.fenix.videoeditor.screenrecorder.R.id.fenix_cn_small_button, NotificationBitmaps.createButtonBitmap(context, context.getString(com.fenix.videoeditor.screenrecorder.R.string.fenix_common_stop), ThemePrefs.getInstance(context).getNotiBtnBgAngle()));
                remoteViews.setImageViewBitmap(com.fenix.videoeditor.screenrecorder.R.id.fenix_cn_title, NotificationBitmaps.createTitleBitmap(context, context.getString(com.fenix.videoeditor.screenrecorder.R.string.fenix_recorder_noti_recording), context.getString(com.fenix.videoeditor.screenrecorder.R.string.fenix_recorder_noti_recording_sub)));
                remoteViews.setImageViewBitmap(com.fenix.videoeditor.screenrecorder.R.id.fenix_cn_sub_title, NotificationBitmaps.createContentBitmap(context, context.getString(com.fenix.videoeditor.screenrecorder.R.string.fenix_recorder_noti_recording_sub)));
                break;
            }
            case 6: {
                remoteViews.setImageViewBitmap(com.fenix.videoeditor.screenrecorder.R.id.fenix_cn_small_button, NotificationBitmaps.createButtonBitmap(context, context.getString(com.fenix.videoeditor.screenrecorder.R.string.fenix_recorder_noti_resume), ThemePrefs.getInstance(context).getNotiBtnBgAngle()));
                remoteViews.setImageViewBitmap(com.fenix.videoeditor.screenrecorder.R.id.fenix_cn_title, NotificationBitmaps.createTitleBitmap(context, context.getString(com.fenix.videoeditor.screenrecorder.R.string.fenix_recorder_noti_paused), context.getString(com.fenix.videoeditor.screenrecorder.R.string.fenix_recorder_noti_paused_sub)));
                remoteViews.setImageViewBitmap(com.fenix.videoeditor.screenrecorder.R.id.fenix_cn_sub_title, NotificationBitmaps.createContentBitmap(context, context.getString(com.fenix.videoeditor.screenrecorder.R.string.fenix_recorder_noti_paused_sub)));
                break;
            }
            case 1: {
                remoteViews.setImageViewBitmap(com.fenix.videoeditor.screenrecorder.R.id.fenix_cn_small_button, NotificationBitmaps.createButtonBitmap(context, context.getString(com.fenix.videoeditor.screenrecorder.R.string.fenix_recorder_noti_start), ThemePrefs.getInstance(context).getNotiBtnBgAngle()));
                remoteViews.setImageViewBitmap(com.fenix.videoeditor.screenrecorder.R.id.fenix_cn_title, NotificationBitmaps.createTitleBitmap(context, context.getString(com.fenix.videoeditor.screenrecorder.R.string.fenix_recorder_noti_ready), context.getString(com.fenix.videoeditor.screenrecorder.R.string.fenix_recorder_noti_ready_sub)));
                remoteViews.setImageViewBitmap(com.fenix.videoeditor.screenrecorder.R.id.fenix_cn_sub_title, NotificationBitmaps.createContentBitmap(context, context.getString(com.fenix.videoeditor.screenrecorder.R.string.fenix_recorder_noti_ready_sub)));
            }
        }
    }

    /**
     * Builds the collapsed view from layout resourceIds[0]. It clears fenix_noti_buttons, paints
     * the themed background at getNotiBgAngle and the app name as a bitmap, then appends buttons
     * by state. State 1 gets start, home, toolbox, live and close. State 5 gets pause (only when
     * supportsPauseResume is true), stop and toolbox. State 6 gets resume, stop and toolbox.
     * Example: state 5 with supportsPauseResume false shows only stop and toolbox.
     */
    private static RemoteViews buildRecordRemoteViews(Context context, int state,
                                                       boolean supportsPauseResume) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), resourceIds[0]);
        // Clearing first leaves only the buttons added below in the container.
        remoteViews.removeAllViews(com.fenix.videoeditor.screenrecorder.R.id.fenix_noti_buttons);
        remoteViews.setImageViewBitmap(com.fenix.videoeditor.screenrecorder.R.id.fenix_cn_normal_layout_bg, NotificationBitmaps.createGradientBitmap(context, ThemeManager.getInstance().getColor(com.fenix.videoeditor.screenrecorder.R.color.theme_notification_top_bg_start_color), ThemeManager.getInstance().getColor(com.fenix.videoeditor.screenrecorder.R.color.theme_notification_top_bg_end_color), ThemePrefs.getInstance(context).getNotiBgAngle()));
        remoteViews.setImageViewBitmap(com.fenix.videoeditor.screenrecorder.R.id.fenix_cn_title_bitmap, NotificationBitmaps.createTextBitmap(context, context.getString(R.string.app_name)));
        // Stop, live, home and toolbox are built for every state, even though live and home are
        // added only in state 1 and stop only in states 5 and 6.
        PendingIntent stopIntent = RecordNotificationHelper.createBroadcastIntent(context, "com.briroro.recorder.notification.STOP_RECORD");
        RemoteViews stopButton = RecordNotificationHelper.buildActionButton(context, resourceIds[6], stopIntent);
        RemoteViews liveButton = RecordNotificationHelper.buildActionButton(context, resourceIds[2], RecordNotificationHelper.createBroadcastIntent(context, "com.briroro.recorder.notification.LIVE"));
        RemoteViews homeButton = RecordNotificationHelper.buildActionButton(context, resourceIds[3], RecordNotificationHelper.createBroadcastIntent(context, "com.briroro.recorder.notification.ENTER_HOME"));
        RemoteViews toolboxButton = RecordNotificationHelper.buildActionButton(context, resourceIds[4], RecordNotificationHelper.createBroadcastIntent(context, "com.briroro.recorder.notification.OPEN_TOOLBOX"));
        switch (state) {
            case 1: {
                // Start and close exist only in this state, so they are built here rather than
                // above.
                RemoteViews startButton = RecordNotificationHelper.buildActionButton(context, resourceIds[5], RecordNotificationHelper.createBroadcastIntent(context, "com.briroro.recorder.notification.START_RECORD"));
                RemoteViews closeButton = RecordNotificationHelper.buildActionButton(context, resourceIds[9], RecordNotificationHelper.createBroadcastIntent(context, "com.briroro.recorder.notification.CLOSE_NOTIFICATION"));
                remoteViews.addView(com.fenix.videoeditor.screenrecorder.R.id.fenix_noti_buttons, startButton);
                remoteViews.addView(com.fenix.videoeditor.screenrecorder.R.id.fenix_noti_buttons, homeButton);
                remoteViews.addView(com.fenix.videoeditor.screenrecorder.R.id.fenix_noti_buttons, toolboxButton);
                remoteViews.addView(com.fenix.videoeditor.screenrecorder.R.id.fenix_noti_buttons, liveButton);
                remoteViews.addView(com.fenix.videoeditor.screenrecorder.R.id.fenix_noti_buttons, closeButton);
                break;
            }
            case 5: {
                PendingIntent pauseIntent = RecordNotificationHelper.createBroadcastIntent(context, "com.briroro.recorder.notification.PAUSE_RECORD");
                RemoteViews pauseButton = RecordNotificationHelper.buildActionButton(context, resourceIds[7], pauseIntent);
                // Without pause support the row drops from three buttons to two.
                if (supportsPauseResume) {
                    remoteViews.addView(com.fenix.videoeditor.screenrecorder.R.id.fenix_noti_buttons, pauseButton);
                }
                remoteViews.addView(com.fenix.videoeditor.screenrecorder.R.id.fenix_noti_buttons, stopButton);
                remoteViews.addView(com.fenix.videoeditor.screenrecorder.R.id.fenix_noti_buttons, toolboxButton);
                break;
            }
            case 6: {
                PendingIntent resumeIntent = RecordNotificationHelper.createBroadcastIntent(context, "com.briroro.recorder.notification.RESUME_RECORD");
                RemoteViews resumeButton = RecordNotificationHelper.buildActionButton(context, resourceIds[8], resumeIntent);
                // In state 6 the resume button is added whatever supportsPauseResume says.
                remoteViews.addView(com.fenix.videoeditor.screenrecorder.R.id.fenix_noti_buttons, resumeButton);
                remoteViews.addView(com.fenix.videoeditor.screenrecorder.R.id.fenix_noti_buttons, stopButton);
                remoteViews.addView(com.fenix.videoeditor.screenrecorder.R.id.fenix_noti_buttons, toolboxButton);
            }
        }
        return remoteViews;
    }

    /**
     * Builds the expanded view from layout resourceIds[1]. Unlike the collapsed view, it gets
     * applyStateText's status text, separate top and bottom gradients, and a container named
     * buttons instead of fenix_noti_buttons. Its per-state button lists are identical to those in
     * buildRecordRemoteViews, so both must be edited together to keep the two views offering the
     * same actions.
     */
    private static RemoteViews buildRecordCompactRemoteViews(Context context, int state,
                                                              boolean supportsPauseResume) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), resourceIds[1]);
        // The text is applied before the clear, which only touches R.id.buttons, so the text views
        // keep their bitmaps.
        RecordNotificationHelper.applyStateText(context, remoteViews, state);
        remoteViews.removeAllViews(com.fenix.videoeditor.screenrecorder.R.id.buttons);
        // The top area uses the same top colors as the collapsed view but takes its angle from
        // getNotiTopBgAngle rather than getNotiBgAngle.
        remoteViews.setImageViewBitmap(com.fenix.videoeditor.screenrecorder.R.id.fenix_cn_normal_layout_bg, NotificationBitmaps.createGradientBitmap(context, ThemeManager.getInstance().getColor(com.fenix.videoeditor.screenrecorder.R.color.theme_notification_top_bg_start_color), ThemeManager.getInstance().getColor(com.fenix.videoeditor.screenrecorder.R.color.theme_notification_top_bg_end_color), ThemePrefs.getInstance(context).getNotiTopBgAngle()));
        // The strip behind the buttons gets its own gradient, built from the bottom colors and
        // getNotiBottomBgAngle.
        remoteViews.setImageViewBitmap(com.fenix.videoeditor.screenrecorder.R.id.fenix_buttons_bg, NotificationBitmaps.createGradientBitmap(context, ThemeManager.getInstance().getColor(com.fenix.videoeditor.screenrecorder.R.color.theme_notification_bottom_bg_start_color), ThemeManager.getInstance().getColor(com.fenix.videoeditor.screenrecorder.R.color.theme_notification_bottom_bg_end_color), ThemePrefs.getInstance(context).getNotiBottomBgAngle()));
        // These calls repeat the collapsed view's actions. Since createBroadcastIntent keys on the
        // action, they resolve to the same PendingIntents already made there, updated in place.
        PendingIntent stopIntent = RecordNotificationHelper.createBroadcastIntent(context, "com.briroro.recorder.notification.STOP_RECORD");
        RemoteViews stopButton = RecordNotificationHelper.buildActionButton(context, resourceIds[6], stopIntent);
        RemoteViews liveButton = RecordNotificationHelper.buildActionButton(context, resourceIds[2], RecordNotificationHelper.createBroadcastIntent(context, "com.briroro.recorder.notification.LIVE"));
        RemoteViews homeButton = RecordNotificationHelper.buildActionButton(context, resourceIds[3], RecordNotificationHelper.createBroadcastIntent(context, "com.briroro.recorder.notification.ENTER_HOME"));
        RemoteViews toolboxButton = RecordNotificationHelper.buildActionButton(context, resourceIds[4], RecordNotificationHelper.createBroadcastIntent(context, "com.briroro.recorder.notification.OPEN_TOOLBOX"));
        switch (state) {
            case 1: {
                RemoteViews startButton = RecordNotificationHelper.buildActionButton(context, resourceIds[5], RecordNotificationHelper.createBroadcastIntent(context, "com.briroro.recorder.notification.START_RECORD"));
                RemoteViews closeButton = RecordNotificationHelper.buildActionButton(context, resourceIds[9], RecordNotificationHelper.createBroadcastIntent(context, "com.briroro.recorder.notification.CLOSE_NOTIFICATION"));
                remoteViews.addView(com.fenix.videoeditor.screenrecorder.R.id.buttons, startButton);
                remoteViews.addView(com.fenix.videoeditor.screenrecorder.R.id.buttons, homeButton);
                remoteViews.addView(com.fenix.videoeditor.screenrecorder.R.id.buttons, toolboxButton);
                remoteViews.addView(com.fenix.videoeditor.screenrecorder.R.id.buttons, liveButton);
                remoteViews.addView(com.fenix.videoeditor.screenrecorder.R.id.buttons, closeButton);
                break;
            }
            case 5: {
                PendingIntent pauseIntent = RecordNotificationHelper.createBroadcastIntent(context, "com.briroro.recorder.notification.PAUSE_RECORD");
                RemoteViews pauseButton = RecordNotificationHelper.buildActionButton(context, resourceIds[7], pauseIntent);
                // As in the collapsed view, pause is added only when pause is supported.
                if (supportsPauseResume) {
                    remoteViews.addView(com.fenix.videoeditor.screenrecorder.R.id.buttons, pauseButton);
                }
                remoteViews.addView(com.fenix.videoeditor.screenrecorder.R.id.buttons, stopButton);
                remoteViews.addView(com.fenix.videoeditor.screenrecorder.R.id.buttons, toolboxButton);
                break;
            }
            case 6: {
                PendingIntent resumeIntent = RecordNotificationHelper.createBroadcastIntent(context, "com.briroro.recorder.notification.RESUME_RECORD");
                RemoteViews resumeButton = RecordNotificationHelper.buildActionButton(context, resourceIds[8], resumeIntent);
                remoteViews.addView(com.fenix.videoeditor.screenrecorder.R.id.buttons, resumeButton);
                remoteViews.addView(com.fenix.videoeditor.screenrecorder.R.id.buttons, stopButton);
                remoteViews.addView(com.fenix.videoeditor.screenrecorder.R.id.buttons, toolboxButton);
            }
        }
        return remoteViews;
    }

    /**
     * Same shape as the live helper's button, except the icon drawable comes from
     * ThemeResolver.getDrawable instead of ThemeManager. The drawable is rendered to a bitmap
     * before it is set into action_view.
     */
    private static RemoteViews buildActionButton(Context context, int iconId, PendingIntent pendingIntent) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), com.fenix.videoeditor.screenrecorder.R.layout.fenix_noti_action_btn_layout);
        remoteViews.setImageViewBitmap(com.fenix.videoeditor.screenrecorder.R.id.action_view, NotificationBitmaps.drawableToBitmap(ThemeResolver.getDrawable(iconId)));
        remoteViews.setOnClickPendingIntent(com.fenix.videoeditor.screenrecorder.R.id.action_view, pendingIntent);
        return remoteViews;
    }

    /**
     * Used for both body taps and buttons, so in state 5 the stop body tap and the stop button
     * share one PendingIntent.
     */
    private static PendingIntent createBroadcastIntent(Context context, String action) {
        Intent intent = new Intent(context, FenixReceiver.class);
        intent.setAction(action);
        intent.setPackage(context.getPackageName());
        // The explicit component plus setPackage keep
        // the broadcast inside this app.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        // The request code comes from the action's hash, so each action reuses one PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes that PendingIntent on each rebuild.
        // Different actions stay distinct PendingIntents even if their hashes collide, because the
        // action differs.
        return PendingIntent.getBroadcast(context, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
