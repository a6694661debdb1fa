package com.briroro.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;

/**
 * Opens an audio source (a MediaRecorder.AudioSource value) as 44.1 kHz 16-bit PCM; null when the
 * device refuses every option asked for.
 */
public final class AudioRecordFactory {
    static final int SAMPLE_RATE = 44100;

    private AudioRecordFactory() {
    }

    /** The first source and channel count, in the given orders, that the device opens. */
    public static AudioRecordWrapper createForSources(int[] sources, int[] channelCounts, int bufferSize, boolean fallback) {
        for (int source : sources) {
            for (int channels : channelCounts) {
                AudioRecordWrapper record = open(source, channels, bufferSize);
                if (record != null) {
                    return record;
                }
            }
        }
        return fallback ? createForSource(android.media.MediaRecorder.AudioSource.MIC, 1, bufferSize, false) : null;
    }

    /** With fallback, a refused channel count is retried with the other one. */
    public static AudioRecordWrapper createForSource(int source, int channels, int bufferSize, boolean fallback) {
        AudioRecordWrapper record = open(source, channels, bufferSize);
        if (record == null && fallback) {
            record = open(source, channels == 1 ? 2 : 1, bufferSize);
        }
        return record;
    }

    private static AudioRecordWrapper open(int source, int channels, int bufferSize) {
        int channelConfig = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int minSize = AudioRecordWrapper.getMinBufferSize(SAMPLE_RATE, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecordWrapper record = null;
        try {
            record = new AudioRecordWrapper(source, SAMPLE_RATE, channelConfig, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minSize, bufferSize));
            if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                return record;
            }
        } catch (RuntimeException e) {
            Logger.w("AudioRecordFactory", "open source " + source + " failed", e);
        }
        if (record != null) {
            record.release();
        }
        return null;
    }
}
