/*
 * Builds explicit ACTION_SEND intents aimed at one ShareTarget's package and activity, for a
 * video, one or more images, or plain text. Each intent is started with FLAG_ACTIVITY_NEW_TASK so
 * that a non-Activity context can launch it. On Android N and later, file paths become Uris
 * through ShareDispatcher with read and write grant flags, while earlier versions use file Uris.
 * Video and image sends raise RateManager's share count. The class also formats the per-file
 * attachment string reported to ShareDialog's listener and logs the watermark toggle to analytics.
 */
package com.briroro.recorder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.bugly.crashreport.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareIntents {

    /**
     * Sends one video file with a caption built from the app_name string and ContactInfo text,
     * then raises the share count.
     */
    public static void shareVideo(Context context, ShareTarget shareTarget, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setComponent(new ComponentName(
                shareTarget.packageName,
                shareTarget.activityName));
        intent.setType("video/*");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri uri;
        // From Android N on, passing a file Uri to another app fails, so a content Uri comes from
        // ShareDispatcher and the grant flags let the receiver open it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = ShareDispatcher.getFileUri(context, shareTarget.packageName,
                    new File(path));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(new File(path));
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        String message;
        Resources res = context.getResources();
        String appName = res.getString(R.string.app_name);
        message = res.getString(com.fenix.videoeditor.screenrecorder.R.string.fenix_share_record_video_message,
                appName, ContactInfo.getContactText(context));

        // The first package gets hashtags plus the caption as subject and only the app name as
        // text; the second gets its own content string; every other target gets the caption as
        // text.
        if (TextUtils.equals(shareTarget.packageName, "com.google.android.youtube")) {
            intent.putExtra(Intent.EXTRA_SUBJECT, buildShareHashtags(res) + message);
            intent.putExtra(Intent.EXTRA_TEXT, appName);
        } else if (TextUtils.equals(shareTarget.packageName, "com.facebook.katana")) {
            intent.putExtra(Intent.EXTRA_TEXT,res.getString(com.fenix.videoeditor.screenrecorder.R.string.fenix_share_video_content,appName));
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, message);
        }
        // A launch exception is caught and ignored, and the share count below still rises.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
        RateManager.increaseShareCount();
    }

    /**
     * Returns "#" plus the app name, with a second "#" tag after a space when the current language
     * name equals the fixed name below, and always ends with a newline: "#Name\n" or "#Name
     * #Name\n".
     */
    private static String buildShareHashtags(Resources res) {
        StringBuilder builder = new StringBuilder();
        builder.append("#");
        builder.append(res.getString(R.string.app_name));

        String language = LanguageHelper.getCurrentLanguageName();
        if (TextUtils.equals(language, "\u7b80\u4f53\u4e2d\u6587")) {
            builder.append(" ");
            builder.append("#");
            builder.append(res.getString(R.string.app_name));
        }

        builder.append("\n");
        return builder.toString();
    }

    /**
     * Wraps one path in a list for shareImages.
     */
    public static void shareImage(Context context, ShareTarget shareTarget, String sharePath) {
        ArrayList<String> shareList = new ArrayList<>(1);
        shareList.add(sharePath);
        shareImages(context, shareTarget, shareList);
    }

    public static void shareImages(Context context, ShareTarget shareTarget, List<String> shareList) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setComponent(new ComponentName(
                shareTarget.packageName,
                shareTarget.activityName));
        intent.setType("image/*");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // One path, or a target in the package checked here, uses a single SEND with only the
        // first Uri; with three paths and that package, the other two are not sent.
        if (shareList.size() == 1 || shareTarget.packageName.contains("com.twitter.android")) {
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = ShareDispatcher.getSharedFileUri(context, shareTarget.packageName, new File(shareList.get(0)));
            } else {
                uri = Uri.fromFile(new File(shareList.get(0)));
            }
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            // Several paths switch the action to SEND_MULTIPLE, and every Uri goes into an
            // ArrayList extra under the EXTRA_STREAM key.
            intent.setAction("android.intent.action.SEND_MULTIPLE");

            ArrayList<Uri> uris = new ArrayList<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                for (String s : shareList) {
                    Uri item = ShareDispatcher.getSharedFileUri(context, shareTarget.packageName, new File(s));
                    uris.add(item);
                }
            } else {
                for (String s : shareList) {
                    uris.add(Uri.fromFile(new File(s)));
                }
            }
            intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
        }
        // Unlike shareVideo, the grant flags are set here on every Android version.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
        RateManager.increaseShareCount();
    }

    /**
     * Sends text only; unlike the media methods, it does not raise the share count.
     */
    public static void shareText(Context context, ShareTarget shareTarget, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setComponent(new ComponentName(
                shareTarget.packageName,
                shareTarget.activityName));
        intent.setType("text/plain");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Builds one brace group per path from up to five values stored in AppEventStore under that
     * path, with "#" after each one except the last; missing values are skipped. A path with only
     * the class "C" and the last value "L" gives "{C#L}", a path with none gives "{}", and a null
     * list gives an empty string.
     */
    public static String buildAttachmentInfo(List<String> shareList) {
        StringBuilder stringBuilder = new StringBuilder();
        if (shareList != null) {
            Context context = FenixRecorderApplication.getAppContext();
            for (String s : shareList) {
                stringBuilder.append("{");
                String attachInfo = AppEventStore.getInstance(context).getString(s, "attach_classname_", null);
                if (attachInfo != null) {
                    stringBuilder.append(attachInfo);
                    stringBuilder.append("#");
                }
                attachInfo = AppEventStore.getInstance(context).getString(s, "attach_pkgname_", null);
                if (attachInfo != null) {
                    stringBuilder.append(attachInfo);
                    stringBuilder.append("#");
                }
                attachInfo = AppEventStore.getInstance(context).getString(s, "attach_appname_", null);
                if (attachInfo != null) {
                    stringBuilder.append(attachInfo);
                    stringBuilder.append("#");
                }
                attachInfo = AppEventStore.getInstance(context).getString(s, "attach_app_first", null);
                if (attachInfo != null) {
                    stringBuilder.append(attachInfo);
                    stringBuilder.append("#");
                }
                attachInfo = AppEventStore.getInstance(context).getString(s, "attach_app_last", null);
                if (attachInfo != null) {
                    stringBuilder.append(attachInfo);
                }
                stringBuilder.append("}");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Logs the watermark toggle on the share dialog page as state 1 for on and 0 for off.
     */
    public static void logWatermarkState(boolean isOpen) {
        Bundle bd = new Bundle();
        bd.putString("page", "share_dialog");
        bd.putString("event", "share_video_watermark_state");
        bd.putInt("state", isOpen ? 1 : 0);
        AnalyticsReporter.logEvent("other", bd);
    }
}
