/*
 * Lazily created singleton over the sp_video_compress preferences file; the volatile field and the
 * second null check inside the lock make concurrent first calls share one instance.
 */
package com.briroro.recorder;

import android.content.SharedPreferences;

public class VideoCompressPrefs extends com.briroro.recorder.BasePreferences {
    private static volatile VideoCompressPrefs instance;

    private VideoCompressPrefs() {
    }

    public static VideoCompressPrefs getInstance() {
        if (instance == null) {
            synchronized (VideoCompressPrefs.class) {
                if (instance == null) {
                    instance = new VideoCompressPrefs();
                }
            }
        }

        return instance;
    }

    @Override
    protected SharedPreferences getPreferences() {
        return openPreferences(FenixRecorderApplication.getAppContext(), "sp_video_compress",
                true);
    }

    public void resetTip() {
        setBoolean("k_cv214", false);
    }
}
