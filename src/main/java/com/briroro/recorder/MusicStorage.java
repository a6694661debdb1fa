package com.briroro.recorder;

import android.os.Environment;

import java.io.File;

/**
 * Where downloaded music is saved, and the folder a track sits in.
 */
public class MusicStorage {
    private static final MusicStorage INSTANCE = new MusicStorage();

    public static MusicStorage getInstance() {
        return INSTANCE;
    }

    public String getDirectory(String path) {
        if (path == null) {
            return null;
        }
        File parent = new File(path).getParentFile();
        return parent != null ? parent.getAbsolutePath() : null;
    }

    public String getSavePath(String name) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Recorder");
        dir.mkdirs();
        return new File(dir, name).getAbsolutePath();
    }
}
