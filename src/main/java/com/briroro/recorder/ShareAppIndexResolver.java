/*
 * Maps a share-target package name to a small integer index and builds the Uri handed to that
 * target. getShareAppIndex picks one of eight lookup tables from the country code that CountryUtil
 * returns; each other index method uses one fixed table. Every table returns the position of a
 * listed package, and one past the last position for anything else. The share-Uri methods try a
 * MediaStore content Uri, only for certain packages, then a FileProvider Uri. They return null
 * when the file is missing or both attempts fail.
 */
package com.briroro.recorder;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import java.io.File;

/**
 * 공유 앱 패키지명을 appIndex로 바꾸고 공유용 URI를 구한다.
 */
public class ShareAppIndexResolver {

    /**
     * 국가 코드에 맞는 표로 appIndex를 구한다.
     */
    public static int getShareAppIndex(Context ctx, String pkg) {
        // Codes 3 to 9 each select their own table; any other code, such as 0 or 12, falls through
        // to resolveIndexTypeDefault.
        int countryCode = CountryUtil.getCountryCode(ctx);
        if (countryCode == 3) { return resolveIndexType3(pkg); }
        if (countryCode == 4) { return resolveIndexType4(pkg); }
        if (countryCode == 5) { return resolveIndexType5(pkg); }
        if (countryCode == 6) { return resolveIndexType6(pkg); }
        if (countryCode == 7) { return resolveIndexType7(pkg); }
        if (countryCode == 8) { return resolveIndexType8(pkg); }
        if (countryCode == 9) { return resolveIndexType9(pkg); }
        return resolveIndexTypeDefault(pkg);
    }

    private static int resolveIndexType3(String pkg) {
        // Every table here is a String switch, so a null pkg throws NullPointerException instead
        // of reaching the default branch.
        switch (pkg) {
            case "com.whatsapp": return 0;
            case "com.google.android.youtube": return 1;
            case "com.google.android.apps.docs": return 2;
            case "com.instagram.android": return 3;
            default: return 4;
        }
    }

    private static int resolveIndexType4(String pkg) {
        switch (pkg) {
            case "com.whatsapp": return 0;
            case "com.instagram.android": return 1;
            case "com.google.android.youtube": return 2;
            case "com.facebook.katana": return 3;
            default: return 4;
        }
    }

    private static int resolveIndexType5(String pkg) {
        switch (pkg) {
            case "com.whatsapp": return 0;
            case "com.google.android.youtube": return 1;
            case "com.facebook.orca": return 2;
            case "com.instagram.android": return 3;
            default: return 4;
        }
    }

    /**
     * Lists seven packages instead of four, so results range from 0 to 7 here, against 0 to 4 in
     * the other tables.
     */
    private static int resolveIndexType6(String pkg) {
        switch (pkg) {
            case "com.whatsapp": return 1;
            case "com.google.android.youtube": return 0;
            case "com.zhiliaoapp.musically": return 2;
            case "com.google.android.apps.photos": return 3;
            case "com.google.android.apps.messaging": return 4;
            case "com.instagram.android": return 5;
            case "com.facebook.orca": return 6;
            default: return 7;
        }
    }

    private static int resolveIndexType7(String pkg) {
        switch (pkg) {
            case "com.whatsapp": return 0;
            case "com.instagram.android": return 1;
            case "com.tencent.mm": return 2;
            case "com.google.android.youtube": return 3;
            default: return 4;
        }
    }

    private static int resolveIndexType8(String pkg) {
        switch (pkg) {
            case "com.google.android.youtube": return 0;
            case "com.whatsapp": return 1;
            case "com.vkontakte.android": return 2;
            case "com.instagram.android": return 3;
            default: return 4;
        }
    }

    private static int resolveIndexType9(String pkg) {
        switch (pkg) {
            case "com.whatsapp": return 0;
            case "com.google.android.youtube": return 1;
            case "com.instagram.android": return 2;
            case "com.facebook.katana": return 3;
            default: return 4;
        }
    }

    private static int resolveIndexTypeDefault(String pkg) {
        switch (pkg) {
            case "com.whatsapp": return 0;
            case "com.google.android.youtube": return 1;
            case "com.instagram.android": return 2;
            case "com.facebook.orca": return 3;
            default: return 4;
        }
    }

    /**
     * WhatsApp / Messenger / Instagram / Facebook 순서의 appIndex
     */
    public static int getMessagingAppIndex(String pkg) {
        // Gives the same result as getChatAppIndex for every input; unlisted packages map to 4.
        switch (pkg) {
            case "com.whatsapp": return 0;
            case "com.facebook.orca": return 1;
            case "com.instagram.android": return 2;
            case "com.facebook.katana": return 3;
            default: return 4;
        }
    }

    /**
     * WhatsApp / Facebook / Twitter / Line 순서의 appIndex
     */
    public static int getSocialAppIndex(String pkg) {
        switch (pkg) {
            case "com.whatsapp": return 0;
            case "com.facebook.katana": return 1;
            case "com.twitter.android": return 2;
            case "jp.naver.line.android": return 3;
            default: return 4;
        }
    }

    /**
     * WhatsApp / Messenger / Instagram / Facebook 순서의 appIndex
     */
    public static int getChatAppIndex(String pkg) {
        switch (pkg) {
            case "com.whatsapp": return 0;
            case "com.facebook.orca": return 1;
            case "com.instagram.android": return 2;
            case "com.facebook.katana": return 3;
            default: return 4;
        }
    }

    /**
     * 동영상 공유 URI. 특정 앱에는 MediaStore URI를, 그 밖에는 FileProvider URI를 준다.
     */
    public static Uri getVideoShareUriForApp(Context context, String pkg,
            File file) {
        // A missing file returns null at once, before any MediaStore lookup or FileProvider call.
        if (!file.exists()) return null;

        // MediaStore URI가 필요한 앱
        if (isVideoSpecialApp(pkg)) {
            // Only packages accepted by isVideoSpecialApp get a MediaStore content Uri; if that
            // lookup or insert yields null, control drops to the FileProvider path instead of
            // failing.
            Uri contentUri = queryVideoUri(context, file);
            if (contentUri != null) return contentUri;
        }

        // 일반적인 FileProvider 경로
        try {
            return FileProvider.getUriForFile(
                    context,
                    "com.fenix.videoeditor.screenrecorder.fileprovider",
                    file);
        } catch (Exception e) {
            return null;
        }
    }

/**
 * 이미지 공유 URI. 특정 앱에는 MediaStore URI를, 그 밖에는 FileProvider URI를 준다.
 */
public static Uri getImageShareUriForApp(Context context, String pkg,
            File file) {
        // Same flow as the video variant, but the special-package check uses the shorter
        // isImageSpecialApp list and the lookup goes to the images table.
        if (!file.exists()) return null;

        // MediaStore URI가 필요한 앱
        if (isImageSpecialApp(pkg)) {
            Uri contentUri = queryImageUri(context, file);
            if (contentUri != null) return contentUri;
        }

        // 일반적인 FileProvider 경로
        try {
            return FileProvider.getUriForFile(
                    context,
                    "com.fenix.videoeditor.screenrecorder.fileprovider",
                    file);
        } catch (Exception e) {
            return null;
        }
    }

    // --- Private helpers ---

    private static Uri queryVideoUri(Context context, File file) {
        // Looks the file up by its absolute path in the DATA column of the external video table. A
        // match becomes a content Uri by appending its _ID; for example, id 42 gives the table Uri
        // followed by /42.
        String path = file.getAbsolutePath();
        try {
            android.content.ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.Media._ID},
                    MediaStore.Video.Media.DATA + "=? ",
                    new String[]{path},
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(
                        MediaStore.MediaColumns._ID));
                cursor.close();
                return Uri.withAppendedPath(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id);
            }
            if (cursor != null) {
                cursor.close();
            }
            // MediaStore에 등록
            long size = FileUtils.getFileSize(path);
            // Registering the file needs its size, width and height, which insertVideo receives;
            // the Uri it returns, possibly null, goes straight back to the caller.
            Dimension dim = FileUtils.getVideoDimension(path);
            return com.briroro.recorder.MediaPathUtil.insertVideo(
                    context, path, size, dim.getWidth(), dim.getHeight());
        } catch (Exception e) {
            // Any failure in the query, the probing or the insertion returns null, which
            // getVideoShareUriForApp treats as the cue to try FileProvider.
            return null;
        }
    }

/**
 * Image counterpart of queryVideoUri: the same path lookup against the images table, but
 * registration passes only the path to insertImage, with no size or dimensions.
 */
private static Uri queryImageUri(Context context, File file) {
        String path = file.getAbsolutePath();
        try {
            android.content.ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.DATA + "=? ",
                    new String[]{path},
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(
                        MediaStore.MediaColumns._ID));
                cursor.close();
                return Uri.withAppendedPath(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
            }
            if (cursor != null) {
                cursor.close();
            }
            // MediaStore에 등록
            return com.briroro.recorder.MediaPathUtil.insertImage(context, path);
        } catch (Exception e) {
            return null;
        }
    }

/**
 * TextUtils.equals accepts null, so a null pkg is simply not special, unlike in the switch-based
 * index methods above; eight packages qualify for video.
 */
private static boolean isVideoSpecialApp(String pkg) {
        return TextUtils.equals(pkg, "com.tencent.mm")
                || TextUtils.equals(pkg, "com.ss.android.ugc.trill")
                || TextUtils.equals(pkg, "com.zhiliaoapp.musically")
                || TextUtils.equals(pkg, "com.ss.android.ugc.aweme")
                || TextUtils.equals(pkg, "com.lenovo.anyshare")
                || TextUtils.equals(pkg, "com.lenovo.anyshare.gps")
                || TextUtils.equals(pkg, "com.quvideo.xiaoying")
                || TextUtils.equals(pkg, "com.xvideostudio.videoeditor");
    }

    /**
     * Five of the eight video packages qualify for images; the other three fall to FileProvider
     * when sharing images.
     */
    private static boolean isImageSpecialApp(String pkg) {
        return TextUtils.equals(pkg, "com.tencent.mm")
                || TextUtils.equals(pkg, "com.lenovo.anyshare")
                || TextUtils.equals(pkg, "com.lenovo.anyshare.gps")
                || TextUtils.equals(pkg, "com.ss.android.ugc.aweme")
                || TextUtils.equals(pkg, "com.xvideostudio.videoeditor");
    }
}
