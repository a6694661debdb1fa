package com.briroro.recorder;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Reads the app's media: registered videos and pictures from the media table (MediaFileTable) whose
 * files still exist, and the video files in the video folder.
 */
public final class PictureRepository {

    private PictureRepository() {
    }

    public static List<MediaFile> queryVideos(Context context) {
        return existing(true);
    }

    public static List<MediaFile> queryPictures(Context context) {
        return existing(false);
    }

    public static MediaFile queryPicture(Context context, File file) {
        return getMediaFile(context, file);
    }

    public static MediaFile getMediaFile(Context context, File file) {
        if (!file.exists()) {
            return null;
        }
        List<MediaFile> rows = MediaFileTable.query("path = ?", new String[]{file.getAbsolutePath()});
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Every video file of the video folder. */
    public static List<File> listAll() {
        List<File> result = new ArrayList<>();
        String dir = StoragePaths.videoDir.getPath();
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && isVideo(file.getName())) {
                    result.add(file);
                }
            }
        }
        return result;
    }

    /** The video files of the video folder that were never registered, i.e. recordings left unfinished. */
    public static List<File> listVideoFiles() {
        Set<String> registered = new HashSet<>();
        for (MediaFile file : MediaFileTable.queryAll()) {
            registered.add(file.getPath());
        }
        List<File> result = new ArrayList<>();
        for (File file : listAll()) {
            if (!registered.contains(file.getAbsolutePath())) {
                result.add(file);
            }
        }
        return result;
    }

    private static List<MediaFile> existing(boolean videos) {
        List<MediaFile> result = new ArrayList<>();
        for (MediaFile file : MediaFileTable.queryAll()) {
            if (file.getPath() != null && isVideo(file.getPath()) == videos && new File(file.getPath()).exists()) {
                result.add(file);
            }
        }
        return result;
    }

    static boolean isVideo(String path) {
        return path.toLowerCase(Locale.US).endsWith(".mp4");
    }
}
