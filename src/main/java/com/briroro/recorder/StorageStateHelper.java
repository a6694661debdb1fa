package com.briroro.recorder;

import android.content.Context;

import java.io.File;

/** Storage state for the save-location screens: the SD card, and free and total space. */
public class StorageStateHelper {

    /** The app folder on the SD card, or null when there is no card. */
    public static String getSdCardPath(Context context) {
        File root = StoragePaths.getSdCardRoot();
        return root == null ? null : root.getAbsolutePath();
    }

    public static long getFreeSpace(File path) {
        return path.getUsableSpace();
    }

    public static long getTotalSpace(File path) {
        return path.getTotalSpace();
    }

    /** Once storage may be written, makes the app's media folders on the current storage. */
    public static void refresh() {
        StoragePaths.videoDir.getPath();
        StoragePaths.gifDir.getPath();
        StoragePaths.Pictures.getPath();
    }
}
