/*
 * Builds ready NotificationInfo objects for a scene-guide prompt and for a taken screenshot. Each
 * path wraps its data in an anonymous BaseNotificationContent and takes its click intent and
 * RemoteViews from it. These go, with an id, tag and request code, to
 * NotificationInfo.NotificationBuilder, which produces the Notification. The screenshot path goes
 * through ScreenshotNotificationBuilder, whose setters must all run before build because build
 * reads the stored fields. That path also adds an expanded layout with the picture and share, edit
 * and delete buttons.
 */
package com.briroro.recorder;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableStringBuilder;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseNotificationContent.NotificationAction;
import com.briroro.recorder.components.receivers.FenixReceiver;

/**
 * 专门负责创建Notification.
 *
 */
public class NotificationFactory {

    public static NotificationInfo createSceneGuideNotification(final Context context, String content, final String type) {
        final Resources resources = context.getResources();
        // Only the text and the open-button label are filled in, so bindContent hides the title
        // view; the text may wrap to two lines.
        NotificationSource source = new BaseNotificationContent<String>(context, content) {
            @Override
            public NotificationContent buildContent(Context context, String data) {
                NotificationContent content = new NotificationContent();

                content.maxLines = 2;
                content.content = new SpannableStringBuilder(data);
                content.smallButtonText = resources.getString(R.string.fenix_common_open);

                return content;
            }

            @Override
            public Intent getIntent() {
                // Because this intent carries the delete_by_id_tag extra,
                // NotificationBuilder.createClickIntent also adds delete_by_type to the broadcast
                // sent on click.
                Intent intent = new Intent(context, FenixReceiver.class);
                intent.setAction("com.briroro.recorder.action.SCENE_GUIDE_CLICK");
                intent.putExtra("type", type);
                intent.putExtra("from", "scene_guide");
                intent.putExtra("delete_by_id_tag", true);
                return intent;
            }
        };
        // The generated id, cast down to int, serves both as notification id and as request code.
        // When ids differ, each scene-guide notification gets its own click PendingIntent instead
        // of updating an earlier one. Only the collapsed layout is set here.
        int notifyId = (int) IdGenerator.nextId();
        NotificationInfo.NotificationBuilder builder = new NotificationInfo.NotificationBuilder(context, notifyId, "SCENE_GUIDE");
        builder.setContentText(content)
                .setContentIntent(source.getIntent())
                .setContentView(source.getRemoteViews())
                .setRequestCode(notifyId)
                .setPendingFlags(PendingIntent.FLAG_UPDATE_CURRENT);

        return builder.build();
    }

    public static NotificationInfo createScreenshotNotification(Context context, Bitmap iconBitmap, String filePath) {
        // One bundle holding the file path is shared by the three action buttons and the click
        // intent, so all of them report the same file; each delivers it under its own action
        // string as key.
        Bundle bundle = new Bundle();
        bundle.putString("file_path", filePath);
        //SHARE
        NotificationAction share = new NotificationAction();
        share.icon = R.drawable.fenix_noti_share_icon_selector;
        share.action = "com.briroro.screenshot.notification.SHARE_SCREENSHOT";
        share.extras = bundle;
        //EDIT
        NotificationAction edit = new NotificationAction();
        edit.icon = R.drawable.fenix_noti_edit_icon_selector;
        edit.action = "com.briroro.screenshot.notification.EDIT_SCREENSHOT";
        edit.extras = bundle;
        //DELETE
        NotificationAction delete = new NotificationAction();
        delete.icon = R.drawable.fenix_noti_delete_icon_selector;
        delete.action = "com.briroro.screenshot.notification.DELETE_SCREENSHOT";
        delete.extras = bundle;

        // The buttons are added to the container in this order.
        NotificationAction[] actions = new NotificationAction[]{share, edit, delete};
        ScreenshotNotificationBuilder builder = new ScreenshotNotificationBuilder(context);
        // The fixed id 203 and tag 203_ give every screenshot notification the same identity and
        // the same click request code. With FLAG_UPDATE_CURRENT, a new one therefore replaces the
        // extras of the earlier click PendingIntent. The same bitmap serves as the rounded icon
        // and as the large picture.
        return builder.setId(203).setTag("203_").setLargeIcon(iconBitmap).setBigPicture(iconBitmap).setTitleRes(R.string.fenix_recorder_screenshot_noti_title).setContentRes(R.string.fenix_recorder_screenshot_noti_sub_title)
                .setButtonRes(R.string.fenix_common_check).setAction("com.briroro.screenshot.notification.WATCH_SCREENSHOT").setExtras(bundle).setShowPlayButton(false).setShowCornerMark(true)
                .setActions(actions).build();
    }

    /**
     * Collects screenshot notification settings. The title, content and button string resource ids
     * must all be set, since build resolves each with getString, which throws
     * Resources.NotFoundException for an unset id of 0.
     */
    public static class ScreenshotNotificationBuilder {
        private Context context;
        private int id;
        private String tag;
        private Bitmap largeIcon;
        private int titleRes;
        private int contentRes;
        private int buttonRes;
        private String action;
        private Bundle extras;
        private boolean showPlayButton;
        private boolean showCornerMark;
        private NotificationAction[] actions;
        private Bitmap bigPicture;

        public ScreenshotNotificationBuilder(Context context) {
            this.context = context;
        }

        public ScreenshotNotificationBuilder setId(int id) {
            this.id = id;
            return this;
        }

        public ScreenshotNotificationBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public ScreenshotNotificationBuilder setLargeIcon(Bitmap largeIcon) {
            this.largeIcon = largeIcon;
            return this;
        }

        public ScreenshotNotificationBuilder setBigPicture(Bitmap bitmap) {
            this.bigPicture = bitmap;
            return this;
        }

        public ScreenshotNotificationBuilder setTitleRes(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public ScreenshotNotificationBuilder setContentRes(int contentRes) {
            this.contentRes = contentRes;
            return this;
        }

        public ScreenshotNotificationBuilder setButtonRes(int buttonRes) {
            this.buttonRes = buttonRes;
            return this;
        }

        public ScreenshotNotificationBuilder setAction(String action) {
            this.action = action;
            return this;
        }

        public ScreenshotNotificationBuilder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public ScreenshotNotificationBuilder setShowPlayButton(boolean showPlayButton) {
            this.showPlayButton = showPlayButton;
            return this;
        }

        public ScreenshotNotificationBuilder setShowCornerMark(boolean showCornerMark) {
            this.showCornerMark = showCornerMark;
            return this;
        }

        public ScreenshotNotificationBuilder setActions(NotificationAction[] actions) {
            this.actions = actions;
            return this;
        }

        public NotificationInfo build() {
            final Resources resources = context.getResources();
            // Raw type with null data: buildContent ignores its data argument and reads this
            // builder's fields instead, at the moment each layout is made.
            BaseNotificationContent source = new BaseNotificationContent(context, null) {
                @Override
                public Intent getIntent() {
                    // The click broadcast carries the extras bundle under the action string as
                    // key. That leaves its extras non-null and without delete_by_id_tag, so
                    // createClickIntent adds no delete_by_type here.
                    Intent intent = new Intent(context, FenixReceiver.class);
                    intent.setAction(action);
                    intent.putExtra(action, extras);
                    intent.setPackage(context.getPackageName());
                    return intent;
                }

                @Override
                public NotificationContent buildContent(Context context, Object data) {
                    NotificationContent content = new NotificationContent();
                    content.largeIcon = largeIcon;
                    content.maxLines = 2;
                    content.title = new SpannableStringBuilder(resources.getString(titleRes));
                    content.content = new SpannableStringBuilder(resources.getString(contentRes));
                    content.smallButtonText = resources.getString(buttonRes);
                    content.showPlayButton = showPlayButton;
                    content.showCornerMark = showCornerMark;
                    content.largeImage = bigPicture;
                    content.actions = actions;
                    return content;
                }
            };
            NotificationInfo.NotificationBuilder builder = new NotificationInfo.NotificationBuilder(context, id, tag);
            // The text the platform keeps for the notification is the title string, while the
            // custom collapsed and expanded views come from the content source.
            builder.setContentText(resources.getString(titleRes))
                    .setContentIntent(source.getIntent())
                    .setContentView(source.getRemoteViews())
                    .setBigContentView(source.buildRemoteViews())
                    .setRequestCode(id)
                    .setPendingFlags(PendingIntent.FLAG_UPDATE_CURRENT);

            return builder.build();
        }
    }
}
