/*
 * Shows a progress notification while an edited video is being saved. The constructor builds one
 * ongoing, high-priority notification whose custom layout carries a title, a progress bar and a
 * progress text. updateProgress changes that layout in place and posts it again under id 200, and
 * cancelNotification removes it. The channel id string appears three times: in the builder, in
 * createChannel and in the channel lookup. All three must match for the notification to land in
 * the channel that gets created.
 */
package com.briroro.recorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.tencent.bugly.crashreport.R;

public class EditProgressNotifier {
    /**
     * The progress bar's maximum, so the values passed to updateProgress are read on a 0 to 100
     * scale.
     */
    private final int maxProgress = 100;
    private Context context;
    private NotificationManager notificationManager;
    private Notification notification;

    public EditProgressNotifier(Context context) {
        this.context = context;

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification is built once here and then reused, so later updates only change its
        // views.
        buildNotification();
    }

    private void buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.fenix.videoeditor.screenrecorder.VideoEditProgress");

        builder.setContentTitle(context.getString(R.string.app_name));
        // Prefers the dedicated notification icon, then falls back to the launcher icon. If
        // neither resource is available it returns early and leaves notification null, and
        // updateProgress then does nothing.
        if (ResourceUtils.isAvailable(com.fenix.videoeditor.screenrecorder.R.drawable.fenix_notification_icon))
            builder.setSmallIcon(com.fenix.videoeditor.screenrecorder.R.drawable.fenix_notification_icon);
        else if (ResourceUtils.isAvailable(com.fenix.videoeditor.screenrecorder.R.mipmap.ic_launcher_noti))
            builder.setSmallIcon(com.fenix.videoeditor.screenrecorder.R.mipmap.ic_launcher_noti);
        else
            return;

        // Assumes this mipmap resolves to a BitmapDrawable; any other drawable type makes the cast
        // throw.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) context.getResources()
                .getDrawable(com.fenix.videoeditor.screenrecorder.R.mipmap.ic_launcher_noti);

        Bitmap icon = bitmapDrawable.getBitmap();

        if (icon != null) {
            builder.setLargeIcon(icon);
        }

        RemoteViews views = new RemoteViews(context.getPackageName(),
                com.fenix.videoeditor.screenrecorder.R.layout.fenix_edit_progress_notification_layout);
        // The title comes from a format string with the app name substituted into it.
        String title = context.getResources().getString(
                com.fenix.videoeditor.screenrecorder.R.string.fenix_remove_ad_saving_video,
                context.getResources().getString(R.string.app_name));
        views.setTextViewText(com.fenix.videoeditor.screenrecorder.R.id.fenix_noti_edit_progress_title, title);
        // These views are later read back through notification.contentView, and that is how
        // updateProgress reaches the progress bar and text.
        builder.setContent(views);

        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        // Ongoing keeps the user from swiping the notification away while the save runs.
        builder.setOngoing(true);
        notification = builder.build();
    }

    public NotificationChannel createChannel() {
        // Lights, vibration and sound are all turned off, so the frequent re-posts made during
        // progress updates stay silent.
        NotificationChannel editProgressChannel = new NotificationChannel("com.fenix.videoeditor.screenrecorder.VideoEditProgress",
                "VideoEditProgress",
                NotificationManager.IMPORTANCE_DEFAULT);
        editProgressChannel.enableLights(false);
        editProgressChannel.enableVibration(false);
        editProgressChannel.setSound(null, null);

        return editProgressChannel;
    }

    /**
     * Each call posts the whole notification again with the new values; calling it with the same
     * progress still re-posts.
     */
    public void updateProgress(int progress) {
        if (notification == null || notificationManager == null)
            return;

        try {
            // On Android O and later the channel is created lazily the first time an update finds
            // it missing, and before the first notify.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = notificationManager.getNotificationChannel("com.fenix.videoeditor.screenrecorder.VideoEditProgress");
                if (channel == null)
                    notificationManager.createNotificationChannel(createChannel());
            }

            RemoteViews remoteViews = notification.contentView;

            if (remoteViews != null) {
                // The final false makes the bar determinate, so progress is shown as a fraction of
                // maxProgress.
                remoteViews.setProgressBar(com.fenix.videoeditor.screenrecorder.R.id.fenix_noti_edit_progress_bar,
                        maxProgress, progress, false);
                remoteViews.setTextViewText(com.fenix.videoeditor.screenrecorder.R.id.fenix_noti_edit_progress_text,
                        context.getResources().getString(
                                com.fenix.videoeditor.screenrecorder.R.string.fenix_common_progress, progress)
                );
            }

            // Posting with the same id 200 replaces the earlier notification instead of adding
            // another one.
            notificationManager.notify(200, notification);

        } catch (Exception ignore) {
        }
    }

    public void cancelNotification() {
        if (notificationManager != null)
            notificationManager.cancel(200);
    }
}
