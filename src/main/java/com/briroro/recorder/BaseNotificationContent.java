/*
 * Turns a data value of type T into notification layouts. A subclass's buildContent fills a
 * NotificationContent, and getRemoteViews or buildRemoteViews bind it into the collapsed or the
 * expanded layout. Both paths share bindContent for the icon, title, text, small button and play
 * button. Only the expanded path adds the large image and one button per action, each wired to a
 * broadcast to FenixReceiver. buildContent runs again on every layout call, so each layout
 * reflects the data as it stood at that call.
 */
package com.briroro.recorder;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.RemoteViews;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.components.receivers.FenixReceiver;

public abstract class BaseNotificationContent<T> implements NotificationSource {
    private Context context;
    private T data;

    public BaseNotificationContent(Context context, T data) {
        this.context = context;
        this.data = data;
    }

    /**
     * include large icon, content title, content text, button text, play button and so on.
     */
    public abstract NotificationContent buildContent(Context context, T data);

    @Override
    public RemoteViews getRemoteViews() {
        NotificationContent content = buildContent(context, data);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.fenix_cust_notic_normal_layout);
        bindContent(remoteViews, content);
        return remoteViews;
    }

    /**
     * 大通知所用的RemoteViews
     */
    public RemoteViews buildRemoteViews() {
        NotificationContent content = buildContent(context, data);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.fenix_recorder_noti_layout);
        bindContent(remoteViews, content);
        // Empties the button container first, so only the buttons added below from content.actions
        // end up in it.
        remoteViews.removeAllViews(R.id.buttons);
        if (content.largeImage != null) {
            remoteViews.setImageViewBitmap(R.id.fenix_cn_large_image, content.largeImage);
            remoteViews.setViewVisibility(R.id.fenix_cn_large_image, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.fenix_cn_large_image, View.GONE);
        }
        // A null or empty actions array leaves the button row empty.
        if (content.actions != null && content.actions.length > 0) {
            for (NotificationAction action : content.actions) {
                remoteViews.addView(R.id.buttons, createActionButton(context, action.icon, createActionIntent(context, action.action, action.extras)));
            }
        }
        return remoteViews;
    }

    private void bindContent(RemoteViews remoteViews, NotificationContent content) {
        if (content.largeIcon != null) {
            Resources resources = context.getResources();
            // The large icon is scaled into a square of the icon-size dimension with rounded
            // corners. If that returns null, the icon view keeps the layout's image but is still
            // made visible. The corner mark is only touched here, so without a large icon it keeps
            // the layout's own visibility.
            Bitmap largeIcon = BitmapUtils.createRoundedBitmap(content.largeIcon, resources.getDimensionPixelOffset(R.dimen.fenix_cn_icon_size),
                    resources.getDimensionPixelOffset(R.dimen.fenix_cn_icon_size), resources.getDimension(R.dimen.fenix_cn_icon_corner_radius));
            if (largeIcon != null) {
                remoteViews.setImageViewBitmap(R.id.fenix_cn_icon, largeIcon);
            }
            remoteViews.setViewVisibility(R.id.fenix_cn_icon, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.fenix_cn_corner_mark, content.showCornerMark ? View.VISIBLE : View.GONE);
        }
        // A null title, text or button label hides its view, while an empty string keeps the view
        // visible but blank; maxLines is applied only when text is present.
        if (content.title == null) {
            remoteViews.setInt(R.id.fenix_cn_title, "setVisibility", View.GONE);
        } else {
            remoteViews.setTextViewText(R.id.fenix_cn_title, content.title);
        }
        if (content.content == null) {
            remoteViews.setInt(R.id.fenix_cn_content, "setVisibility", View.GONE);
        } else {
            remoteViews.setTextViewText(R.id.fenix_cn_content, content.content);
            remoteViews.setInt(R.id.fenix_cn_content, "setMaxLines", content.maxLines);
        }
        if (content.smallButtonText == null) {
            remoteViews.setInt(R.id.fenix_cn_small_button, "setVisibility", View.GONE);
        } else {
            remoteViews.setTextViewText(R.id.fenix_cn_small_button, content.smallButtonText);
        }
        remoteViews.setViewVisibility(R.id.fenix_cn_play, content.showPlayButton ? View.VISIBLE : View.GONE);
    }

    private RemoteViews createActionButton(Context context, int icon, PendingIntent action) {
        RemoteViews remote = new RemoteViews(context.getPackageName(), R.layout.fenix_noti_action_btn_layout);
        remote.setImageViewResource(R.id.action_view, icon);
        remote.setOnClickPendingIntent(R.id.action_view, action);
        return remote;
    }

    /**
     * The extras bundle is stored under a key equal to the action string, so a receiver must read
     * it back with that same action. Using action.hashCode() as the request code keeps
     * PendingIntents for different actions apart; with FLAG_UPDATE_CURRENT a later one for the
     * same action replaces the extras of the earlier one.
     */
    private PendingIntent createActionIntent(Context context, String action, Bundle extras) {
        Intent intent = new Intent(context, FenixReceiver.class);
        intent.setAction(action);
        intent.putExtra(action, extras);
        intent.setPackage(context.getPackageName());
        return PendingIntent.getBroadcast(context, action.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Returns no click intent by default. NotificationInfo.NotificationBuilder throws
     * IllegalArgumentException when its click intent is null, so a subclass whose intent is fed
     * into that builder must override this.
     */
    @Override
    public Intent getIntent() {
        return null;
    }

    /**
     * One action button: a drawable resource id, the broadcast action string and the extras sent
     * with it.
     */
    public static class NotificationAction {
        public int icon;
        public String action;
        public Bundle extras;
    }

    /**
     * Everything bindContent and buildRemoteViews read; null fields hide or skip their views, and
     * maxLines defaults to a single line.
     */
    public static class NotificationContent {
        public Bitmap largeIcon;
        public boolean showCornerMark;
        public SpannableStringBuilder title;
        public SpannableStringBuilder content;
        public int maxLines = 1;
        public String smallButtonText;
        public boolean showPlayButton;
        public Bitmap largeImage;
        public NotificationAction[] actions;
    }
}
