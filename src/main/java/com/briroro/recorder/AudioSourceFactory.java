package com.briroro.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Opens the microphone as 16-bit PCM; null when the device refuses it.
 */
public final class AudioSourceFactory {

    private AudioSourceFactory() {
    }

    /**
     * The buffer is at least the device minimum. With fallback, a refused stereo source is
     * retried as mono.
     */
    public static AudioRecordWrapper create(int sampleRate, int channels, int bufferSize, boolean fallback) {
        int channelConfig = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        int minSize = AudioRecordWrapper.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecordWrapper record = null;
        try {
            record = new AudioRecordWrapper(MediaRecorder.AudioSource.MIC, sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, bufferSize));
            if (record.getState() == AudioRecord.STATE_INITIALIZED) {
                return record;
            }
        } catch (Exception e) {
            Logger.w("AudioSourceFactory", "create failed", e);
        }
        if (record != null) {
            record.release();
        }
        if (fallback && channels == 2) {
            return create(sampleRate, 1, bufferSize, false);
        }
        return null;
    }
}
