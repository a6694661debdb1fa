/*
 * Presents a saved screenshot to the user and runs what they choose: view, share, edit or delete.
 * show builds a floating ActionNotification at the top of the screen with the image as its large
 * icon. Content clicks open the viewer, and three buttons share, edit and delete. handleAction
 * runs the same four operations from notification intent action strings, taking the path from the
 * bundle's "file_path" extra. After each one, it cancels the posted notification and/or dismisses
 * the registry entry, both under id 203. The per-operation helpers check the path before acting,
 * except delete, which passes the path on unchecked.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.ArrayList;

public class ScreenshotNotifier {
    private static final String TAG = "ScreenshotNotificationManager";

    public static void show(final Context context, Bitmap gifScreenshot, final String gifPath) {
        // Only null is rejected here. An empty path still builds the notification, and the click
        // handlers check the path later.
        if (gifPath == null) {
            Logger.e(TAG, "GIF EXCEPTION: GIF PATH IS NULL!");
            return;
        }


        View.OnClickListener lookGifListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onWatchClicked(context, gifPath, view);
                    }
                };

        ActionNotification.Action deleteAction = new ActionNotification.Action();
        deleteAction.iconRes = R.drawable.fenix_noti_delete_icon_selector;
        deleteAction.listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDeleteClicked(context, gifPath, view);
            }
        };

        ActionNotification.Action shareAction = new ActionNotification.Action();
        shareAction.iconRes = R.drawable.fenix_noti_share_icon_selector;
        shareAction.listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onShareClicked(context, gifPath, view);
            }
        };

        ActionNotification.Action editAction = new ActionNotification.Action();
        editAction.iconRes = R.drawable.fenix_noti_edit_icon_selector;
        editAction.listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEditClicked(context, gifPath, view);
            }
        };

        // Buttons are given in the order share, edit, delete.
        ActionNotification.Action[] actions = {shareAction, editAction, deleteAction};

        new ActionNotification.Builder()
                .setSmallIcon(203)
                .setLargeIcon(gifScreenshot)
                .setTitle(R.string.fenix_recorder_screenshot_noti_title)
                .setContent(R.string.fenix_recorder_screenshot_noti_sub_title)
                .setContentClickListener(lookGifListener)
                .setSmallButtonText(R.string.fenix_common_check)
                .setCornerMarkVisible(true)
                .setPlayButtonVisible(false)
                .setActions(actions)
                .build(FenixRecorderApplication.getAppContext())
                .showWithGravity(Gravity.TOP);

    }

    /**
     * Each click handler runs its operation first and then removes both the posted notification
     * (tag "203_", id 203) and the registry entry.
     */
    private static void onWatchClicked(Context context, String gifPath, View view) {
        watchScreenshot(context, gifPath);
        NotificationCanceller.cancel(context, "203_", 203);
        NotificationRegistry.getInstance().dismiss(203);
    }

    private static void onDeleteClicked(Context context, String gifPath, View view) {
        deleteScreenshot(context, gifPath);
        NotificationCanceller.cancel(context, "203_", 203);
        NotificationRegistry.getInstance().dismiss(203);
    }

    private static void onShareClicked(Context context, String gifPath, View view) {
        shareScreenshot(context, gifPath);
        NotificationCanceller.cancel(context, "203_", 203);
        NotificationRegistry.getInstance().dismiss(203);
    }

    private static void onEditClicked(Context context, String gifPath, View view) {
        editScreenshot(context, gifPath);
        NotificationCanceller.cancel(context, "203_", 203);
        NotificationRegistry.getInstance().dismiss(203);
    }

    public static void handleAction(Context context, String action, Bundle bundle) {
        // Unlike the other three actions, watch only dismisses the registry entry. It does not
        // cancel the posted notification or collapse the status bar.
        if ("com.briroro.screenshot.notification.WATCH_SCREENSHOT".equals(action)) {
            // A null bundle skips the operation, but the notification is still cleared.
            if (bundle != null) {
                watchScreenshot(context, bundle.getString("file_path"));
            }
            dismissNotification();
        } else if ("com.briroro.screenshot.notification.DELETE_SCREENSHOT".equals(action)) {
            if (bundle != null) {
                deleteScreenshot(context, bundle.getString("file_path"));
            }
            NotificationCanceller.cancel(context, "203_", 203);
            dismissNotification();
            ActivityFinisher.collapseStatusBar(context);
        } else if ("com.briroro.screenshot.notification.SHARE_SCREENSHOT".equals(action)) {
            if (bundle != null) {
                shareScreenshot(context, bundle.getString("file_path"));
            }
            NotificationCanceller.cancel(context, "203_", 203);
            dismissNotification();
            ActivityFinisher.collapseStatusBar(context);
        } else if ("com.briroro.screenshot.notification.EDIT_SCREENSHOT".equals(action)) {
            if (bundle != null) {
                editScreenshot(context, bundle.getString("file_path"));
            }
            NotificationCanceller.cancel(context, "203_", 203);
            dismissNotification();
            ActivityFinisher.collapseStatusBar(context);
        }
    }

    private static void watchScreenshot(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            Logger.w(TAG, "watchScreenshot: the screenshot path is empty");
            return;
        }

        // A path that no longer exists on disk shows a "picture not found" toast instead of
        // opening the preview.
        if (!FileUtils.exists(path)) {
            ToastUtils.showLongToast(R.string.fenix_picture_not_found);
            return;
        }

        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);

        // Opens the preview with a one-item list, starting at index 0, with the source marked
        // "notification".
        MediaPreviewBuilder
                .builder()
                .setPathList(paths)
                .setCurrentItem(0)
                .setFrom("notification")
                .start(context);
    }

    private static void deleteScreenshot(Context context, String path) {
        // The null listener is cast so that its parameter type is fixed. No empty-path or
        // existence check happens before the delete call.
        ShareHelper.deleteMedia(context, path, (DeleteVideoDialog.SingleDeleteListener) null);
    }

    private static void shareScreenshot(Context context, String path) {
        if (context == null) {
            Logger.w(TAG, "shareScreenshot: context == null");
            return;
        }

        if (TextUtils.isEmpty(path)) {
            Logger.w(TAG, "shareScreenshot: the path is empty");
            return;
        }

        if (!FileUtils.exists(path)) {
            ToastUtils.showLongToast(R.string.fenix_picture_not_found);
            return;
        }

        // Matches ".gif" anywhere after the first character, not only at the end. "/a/x.gif" and
        // "/a/x.gif.jpg" both count as GIF, and ".gif" at index 0 does not.
        boolean isGif = path.indexOf(".gif") > 0;

        if (isGif) {
            ShareHelper.shareGif(context, path,
                    new ShareDialog.ShareListener() {
                        @Override
                        public void onShared(String shareChannel, String mediaType,
                                             String from) {
                            // Share analytics log 3 for the GIF branch and 2 for the image branch,
                            // both with source "screenshot_noti".
                            ShareAnalytics
                                    .logShareIconClick(3, shareChannel,
                                            mediaType, "screenshot_noti");
                        }

                        @Override
                        public void onCancelled() {

                        }
                    });
        } else {
            ShareHelper.shareImage(context, path,
                    new ShareDialog.ShareListener() {
                        @Override
                        public void onShared(String shareChannel, String mediaType,
                                             String from) {
                            ShareAnalytics
                                    .logShareIconClick(2, shareChannel,
                                            mediaType, "screenshot_noti");
                        }

                        @Override
                        public void onCancelled() {

                        }
                    });
        }
    }

    private static void editScreenshot(Context context, String path) {
        if (context == null) {
            Logger.w(TAG, "editScreenshot: context == null");
            return;
        }

        if (TextUtils.isEmpty(path)) {
            Logger.w(TAG, "editScreenshot: the path is empty");
            return;
        }

        if (!FileUtils.exists(path)) {
            ToastUtils.showLongToast(R.string.fenix_picture_not_found);
            return;
        }

        // Runs only after the null-context, empty-path and file-exists checks pass.
        ShareHelper.editImage(context, path, 0);
    }

    private static void dismissNotification() {
        NotificationRegistry.getInstance().dismiss(203);
    }

}
