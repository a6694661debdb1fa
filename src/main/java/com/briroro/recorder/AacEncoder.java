package com.briroro.recorder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.briroro.recorder.module.media.encode.audio.AudioRecordTask;

/**
 * Encodes 16-bit PCM to AAC-LC. Built on an AudioRecordWrapper it reads the microphone itself
 * (through AudioRecordTask, started with the encoder); built on a rate and channel count it takes
 * PCM frames from queueInput/offerFrame.
 */
public class AacEncoder extends MediaEncoder {
    private static final String MIME = "audio/mp4a-latm";

    private final int sampleRate;
    private final int channels;
    private AudioRecordTask recordTask;

    private final AudioRecordTask.AudioDataListener audioListener = new AudioRecordTask.AudioDataListener() {
        @Override
        public void onAudioBuffer(AudioRecordTask task, FrameBuffer buffer) {
            offerFrame(buffer);
        }

        @Override
        public void onError(AudioRecordTask task, Exception ex) {
            fail(ex);
        }
    };

    public AacEncoder(AudioRecordWrapper audioRecord) {
        this.sampleRate = audioRecord.getSampleRate();
        this.channels = audioRecord.getChannelCount();
        this.recordTask = new AudioRecordTask(audioRecord, audioListener);
    }

    public AacEncoder(int sampleRate, int channels, boolean fromMicrophone) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        if (fromMicrophone) {
            recordTask = new AudioRecordTask(sampleRate, channels, audioListener);
        }
    }

    @Override
    public boolean isAudio() {
        return true;
    }

    @Override
    protected boolean prepareEncoder() {
        inputEosSent = false;
        outputDone = false;
        try {
            if (recordTask != null && !recordTask.initialize()) {
                return false;
            }
            MediaFormat format = MediaFormat.createAudioFormat(MIME, sampleRate, channels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 64000 * channels);
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2048 * channels);
            codec = CodecWrapper.createEncoderByType(MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            outputFormat = format;
            return true;
        } catch (Exception e) {
            log("prepare error " + e);
            if (codec != null) {
                codec.release();
                codec = null;
            }
            return false;
        }
    }

    public void queueInput(FrameBuffer buffer) {
        offerFrame(buffer);
    }

    @Override
    protected void afterStart() {
        if (recordTask != null) {
            recordTask.start();
        }
    }

    @Override
    protected void onPause() {
        if (recordTask != null) {
            recordTask.pause();
        }
    }

    @Override
    protected void onResume() {
        if (recordTask != null) {
            recordTask.resume();
        }
    }

    @Override
    protected void onStop() {
        if (recordTask != null) {
            recordTask.stop();
        }
    }
}
