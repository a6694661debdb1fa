package com.briroro.recorder;

import android.content.Context;

import java.io.File;
import java.util.regex.Pattern;

/** Builds PickerItems from media table rows or paths, reading the file's size, time and duration. */
public final class MetadataReader {
    /** Recordings are named yyyyMMdd_HHmmss.mp4 (MediaFileUtils.newVideoPath); anything else was made from one. */
    private static final Pattern RECORDING_NAME = Pattern.compile("\\d{8}_\\d{6}\\.mp4");

    private MetadataReader() {
    }

    public static PickerItem readVideo(MediaFile mediaFile) {
        return read(mediaFile.getPath(), mediaFile);
    }

    public static PickerItem readVideoInfo(MediaFile mediaFile) {
        return mediaFile == null ? null : read(mediaFile.getPath(), mediaFile);
    }

    public static PickerItem readMetadata(Context context, String path) {
        return read(path, null);
    }

    private static PickerItem read(String path, MediaFile mediaFile) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        String fileName = file.getName();
        int dot = fileName.lastIndexOf('.');
        String title = dot > 0 ? fileName.substring(0, dot) : fileName;
        int category = RECORDING_NAME.matcher(fileName).matches() ? 1 : 2;
        return new PickerItem(file.getAbsolutePath(), fileName, title, file.length(), FileUtils.getDuration(path),
                file.lastModified(), category, mediaFile);
    }
}
