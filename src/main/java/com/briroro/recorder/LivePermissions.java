package com.briroro.recorder;

import android.media.MediaRecorder;

/**
 * The audio sources a live stream records from.
 */
public class LivePermissions {
    public static final int[] AUDIO_PERMISSIONS = {MediaRecorder.AudioSource.MIC};
}
