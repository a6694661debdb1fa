package com.briroro.recorder;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/** Between files and the system media library: paths of content Uris, and adding new media. */
public class MediaPathUtil {

    /** The file path behind a file or media-library Uri, or null when there is none. */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (RuntimeException e) {
            Logger.w("MediaPathUtil", "no path for " + uri + ": " + e.getMessage());
        }
        return null;
    }

    public static String getPath(Context context, Uri uri) {
        return getFilePath(context, uri);
    }

    /** The media-library Uri of an audio file, or null when it isn't indexed. */
    public static Uri getAudioUri(String path) {
        Context context = FenixRecorderApplication.getAppContext();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = context.getContentResolver().query(table, new String[]{MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.DATA + "=?", new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return Uri.withAppendedPath(table, String.valueOf(cursor.getLong(0)));
            }
        }
        return null;
    }

    public static void scanFile(String path) {
        MediaScannerConnection.scanFile(FenixRecorderApplication.getAppContext(), new String[]{path}, null, null);
    }

    /**
     * Adds a video to the media library; null when the library refuses it. Callers pass the file's
     * size (share) or the clip's duration (a new recording) as measured; the row takes both from the file.
     */
    public static Uri insertVideo(Context context, String path, long measured, int width, int height) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DATA, path);
        values.put(MediaStore.Video.Media.DISPLAY_NAME, new File(path).getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.SIZE, new File(path).length());
        values.put(MediaStore.Video.Media.DURATION, FileUtils.getDuration(path));
        values.put(MediaStore.Video.Media.WIDTH, width);
        values.put(MediaStore.Video.Media.HEIGHT, height);
        values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        try {
            return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
        } catch (RuntimeException e) {
            Logger.w("MediaPathUtil", "media library refused " + path + ": " + e.getMessage());
            return null;
        }
    }

    public static Uri insertImage(Context context, String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, new File(path).getName());
        values.put(MediaStore.Images.Media.MIME_TYPE, path.toLowerCase().endsWith(".gif") ? "image/gif"
                : path.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
}
