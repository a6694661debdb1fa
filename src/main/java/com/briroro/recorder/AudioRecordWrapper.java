/*
 * Wraps one android.media.AudioRecord and keeps a process-wide count of live wrappers, which is
 * logged on creation and on release. Each accessor forwards to the recorder while it exists. After
 * release() sets the recorder to null, each accessor returns a fixed fallback instead, so callers
 * can keep querying a released wrapper without null checks.
 */
package com.briroro.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class AudioRecordWrapper
{
    /**
     * Shared by every instance. The static block creates it, the constructor increments it and
     * release() decrements it.
     */
    private static AtomicInteger instanceCount;
    private AudioRecord recorder;
    
    public static int getMinBufferSize(final int sampleRateInHz, final int channelConfig, final int audioFormat) {
        return AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
    }
    
    /**
     * The count goes up even if the AudioRecord ends up uninitialized. Callers should check
     * getState() and still call release() so the count comes back down.
     */
    public AudioRecordWrapper(final int audioSource, final int sampleRateInHz, final int channelConfig, final int audioFormat, final int bufferSizeInBytes) {
        this.recorder = new AudioRecord(audioSource, sampleRateInHz, channelConfig, audioFormat, bufferSizeInBytes);
        AudioRecordWrapper.incrementInstances();
        Logger.i("ARWrapper", "after create instance count ar:" + AudioRecordWrapper.instanceCount.get());
    }
    
    private static void incrementInstances() {
        AudioRecordWrapper.instanceCount.incrementAndGet();
    }
    
    private static void decrementInstances() {
        AudioRecordWrapper.instanceCount.decrementAndGet();
    }
    
    public int getSampleRate() {
        if (this.recorder != null) {
            return this.recorder.getSampleRate();
        }
        // -1 marks a released wrapper, since a real sample rate is positive.
        return -1;
    }
    
    public int getChannelCount() {
        if (this.recorder != null) {
            return this.recorder.getChannelCount();
        }
        return -1;
    }
    
    public int getState() {
        if (this.recorder != null) {
            return this.recorder.getState();
        }
        return AudioRecord.STATE_UNINITIALIZED;
    }
    
    public int getAudioFormat() {
        if (this.recorder != null) {
            return this.recorder.getAudioFormat();
        }
        return AudioFormat.ENCODING_PCM_16BIT;
    }
    
    public int getRecordingState() {
        if (this.recorder != null) {
            return this.recorder.getRecordingState();
        }
        return AudioRecord.RECORDSTATE_STOPPED;
    }
    
    public int read(final ByteBuffer audioBuffer, final int sizeInBytes) {
        if (this.recorder != null) {
            return this.recorder.read(audioBuffer, sizeInBytes);
        }
        // A released wrapper gives a negative error code, so a read loop treats it like a dead
        // recorder and stops.
        return AudioRecord.ERROR_DEAD_OBJECT;
    }
    
    public void startRecording() {
        if (this.recorder != null) {
            this.recorder.startRecording();
        }
    }
    
    public void stop() {
        if (this.recorder != null) {
            this.recorder.stop();
        }
    }
    
    /**
     * A second call finds the recorder null and changes nothing, so each wrapper lowers the count
     * at most once.
     */
    public void release() {
        if (this.recorder != null) {
            this.recorder.release();
            // The guard keeps the shared count from going below zero.
            if (AudioRecordWrapper.instanceCount.get() > 0) {
                AudioRecordWrapper.decrementInstances();
                Logger.i("ARWrapper", "after release instance count ar:" + AudioRecordWrapper.instanceCount.get());
            }
        }
        this.recorder = null;
    }
    
    static {
        AudioRecordWrapper.instanceCount = new AtomicInteger();
    }
}
