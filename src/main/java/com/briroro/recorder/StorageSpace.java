package com.briroro.recorder;

import android.os.StatFs;

import java.io.File;

/**
 * Free space on the volume that holds a directory.
 */
public final class StorageSpace {

    private StorageSpace() {
    }

    /** Bytes available to the app, or 0 when the directory can't be read. */
    public static long getFreeSpace(File dir) {
        try {
            return new StatFs(dir.getAbsolutePath()).getAvailableBytes();
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
