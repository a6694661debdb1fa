package com.briroro.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.IOException;

/** File and media helpers: delete, sizes, durations, video frames, media-scanner notices. */
public final class FileUtils {
    private static final String TAG = "FileUtils";

    private FileUtils() {
    }

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    /** Deletes a file, or a folder with everything in it. */
    public static boolean delete(File file) {
        return delete(file, true);
    }

    /** Deletes a folder's content, and the folder itself when deleteSelf is true. */
    public static boolean delete(File file, boolean deleteSelf) {
        if (file == null || !file.exists()) {
            return false;
        }
        boolean ok = true;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    ok &= delete(child, true);
                }
            }
        }
        if (deleteSelf) {
            ok &= file.delete();
        }
        return ok;
    }

    public static boolean deleteFile(File file) {
        return delete(file);
    }

    public static String getFileName(String path) {
        return path == null ? null : new File(path).getName();
    }

    public static long getFileSize(String path) {
        return path == null ? 0 : new File(path).length();
    }

    /** The EXIF rotation of an image in degrees (0, 90, 180 or 270). */
    public static int getImageOrientation(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            Logger.warn(TAG, "exif of " + path + ": " + e);
            return 0;
        }
    }

    private static String extract(String path, int key) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.extractMetadata(key);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "metadata of " + path + ": " + e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The media's duration in milliseconds, 0 when it can't be read. */
    public static long getDuration(String path) {
        return parseLong(extract(path, MediaMetadataRetriever.METADATA_KEY_DURATION));
    }

    public static long getMediaDuration(String path) {
        return getDuration(path);
    }

    public static long getVideoDuration(String path) {
        return getDuration(path);
    }

    /** The video's width and height as shown (rotation applied), or null. */
    public static Dimension getVideoDimension(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            int width = (int) parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = (int) parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            long rotation = parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            return rotation == 90 || rotation == 270 ? new Dimension(height, width) : new Dimension(width, height);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "dimension of " + path + ": " + e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    public static Dimension getDimension(String path) {
        return getVideoDimension(path);
    }

    /** The video frame nearest timeUs, or null. */
    public static Bitmap getVideoFrame(String path, long timeUs) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "frame of " + path + ": " + e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** Hands the files to the media scanner so galleries see them. */
    public static void scanFiles(String[] paths, MediaScannerConnection.OnScanCompletedListener listener) {
        MediaScannerConnection.scanFile(android.app.AppGlobals.getInitialApplication(), paths, null, listener);
    }

    /** A mounted card may hold recordings: the app's folder on it is handed to the media scanner. */
    public static void onMediaMounted(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir != null) {
            MediaScannerConnection.scanFile(context, new String[]{dir.getAbsolutePath()}, null, null);
        }
    }

    public static boolean makeDirs(String dir) {
        if (dir == null) {
            return false;
        }
        File file = new File(dir);
        return file.isDirectory() || file.mkdirs();
    }

    public static boolean ensureDir(String dir) {
        return makeDirs(dir);
    }

    /** Moves source to dest, replacing dest. */
    public static boolean renameFile(String source, String dest) {
        File from = new File(source);
        File to = new File(dest);
        if (!from.exists()) {
            return false;
        }
        if (to.exists()) {
            to.delete();
        }
        return from.renameTo(to);
    }

    public static boolean rename(String source, String dest) {
        return renameFile(source, dest);
    }
}
