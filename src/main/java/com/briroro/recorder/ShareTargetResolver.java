/*
 * Turns a chosen share activity into a target number and builds a shareable Uri for a video or
 * image file. All four resolveShareTarget methods route to one mapping, so they agree for every
 * input. For any package, the Uri methods try three sources in order: an existing MediaStore row,
 * a new MediaStore insert, then a FileProvider Uri. They return null only when the file is missing
 * or all three fail.
 */
package com.briroro.recorder;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * 패키지명과 액티비티 이름으로 공유 대상 번호와 공유용 URI를 구한다.
 */
public class ShareTargetResolver {

    public static int resolveShareTargetOne(String pkg, String cls) {
        return mapShareTarget(pkg, cls);
    }

    public static int resolveShareTargetTwo(String pkg, String cls) {
        return mapShareTarget(pkg, cls);
    }

    public static int resolveShareTargetThree(String pkg, String cls) {
        return mapShareTarget(pkg, cls);
    }

    public static int resolveShareTargetFour(String pkg, String cls) {
        return mapShareTarget(pkg, cls);
    }

    /**
     * 패키지명과 액티비티 이름을 공유 대상 번호로 바꾼다. 해당 없으면 4.
     */
    private static int mapShareTarget(String pkg, String cls) {
        // Targets 0 and 1 need both a package and a matching activity name, compared ignoring
        // case; targets 2 and 3 depend on the package alone. A null cls matches nothing, since
        // equalsIgnoreCase(null) returns false, and gives 4; a null pkg throws
        // NullPointerException from the switch.
        switch (pkg) {
            case "com.ss.android.ugc.aweme":
                return 3;
            case "com.tencent.mm":
                // For example, the first activity name written entirely in upper case still gives
                // 0, while any other activity in this package gives 4.
                return ("com.tencent.mm.ui.tools.ShareImgUI".equalsIgnoreCase(cls)
                        || "com.tencent.mm.ui.tools.ShareToTimeLineUI".equalsIgnoreCase(cls))
                        ? 0 : 4;
            case "com.tencent.mobileqq":
                return "com.tencent.mobileqq.activity.JumpActivity".equalsIgnoreCase(cls)
                        ? 1 : 4;
            case "com.smile.gifmaker":
                return 2;
            default:
                return 4;
        }
    }

    /**
     * 동영상 파일의 공유 URI. MediaStore에서 찾거나 등록하고, 실패하면 FileProvider URI를 쓴다.
     */
    public static Uri getVideoShareUri(Context context, String pkg, File file) {
        // A missing file goes straight to null, before any MediaStore work.
        if (!file.exists()) return null;
        String path = file.getAbsolutePath();

        // 1. MediaStore에서 ID 조회
        try {
            // Unlike in ShareAppIndexResolver, the MediaStore lookup runs for every package. It
            // matches the file's absolute path in the DATA column and appends the found _ID to the
            // table Uri.
            android.content.ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.Media._ID},
                    MediaStore.Video.Media.DATA + "=? ",
                    new String[]{path},
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                cursor.close();
                return Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "" + id);
            }
            if (cursor != null) {
                cursor.close();
            }
            // 2. MediaStore에 등록
            long size = FileUtils.getFileSize(path);
            Dimension dim = FileUtils.getVideoDimension(path);
            Uri uri = com.briroro.recorder.MediaPathUtil.insertVideo(
                    context, path, size, dim.getWidth(), dim.getHeight());
            // A null from insertVideo, or any exception in this block, falls through to the
            // FileProvider step instead of returning null.
            if (uri != null) return uri;
        } catch (Exception ignored) {
            // FileProvider로 넘어간다
        }

        // 3. FileProvider URI
        try {
            // Null here means FileProvider rejected the file, for example one outside the paths
            // configured for the authority.
            return FileProvider.getUriForFile(context,
                    "com.fenix.videoeditor.screenrecorder.fileprovider", file);
        } catch (Exception e) {
            return null;
        }
    }

/**
 * 이미지 파일의 공유 URI. MediaStore에서 찾거나 등록하고, 실패하면 FileProvider URI를 쓴다.
 */
public static Uri getImageShareUri(Context context, String pkg, File file) {
        // Image counterpart of getVideoShareUri: the same three-step order against the images
        // table, with insertImage taking only the path.
        if (!file.exists()) return null;
        String path = file.getAbsolutePath();

        // 1. MediaStore에서 ID 조회
        try {
            android.content.ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID},
                    MediaStore.Images.Media.DATA + "=? ",
                    new String[]{path},
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                cursor.close();
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
            }
            if (cursor != null) {
                cursor.close();
            }
            // 2. MediaStore에 등록
            Uri uri = com.briroro.recorder.MediaPathUtil.insertImage(context, path);
            if (uri != null) return uri;
        } catch (Exception ignored) {
            // FileProvider로 넘어간다
        }

        // 3. FileProvider URI
        try {
            return FileProvider.getUriForFile(context,
                    "com.fenix.videoeditor.screenrecorder.fileprovider", file);
        } catch (Exception e) {
            return null;
        }
    }

}
