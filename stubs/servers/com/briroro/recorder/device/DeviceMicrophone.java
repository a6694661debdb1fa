package com.briroro.recorder.device;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stand-in for the device microphone (a Robolectric shadow of AudioRecord): as on a phone, an app
 * without RECORD_AUDIO gets a recorder that stays uninitialised; else it gives silence at the pace
 * of a real microphone (a read waits for the time its 16-bit samples take to record).
 */
@Implements(AudioRecord.class)
public class DeviceMicrophone {
    private long bytesPerSecond = 2L * 44100;
    private long startNs = -1;
    private long delivered;

    @Implementation
    protected int native_setup(Object record, Object attributes, int[] sampleRate, int channelMask,
                               int channelIndexMask, int audioFormat, int bufferSize, int[] session,
                               Parcel attribution, long nativeRecord, int maxSharedAudioHistoryMs,
                               int halInputFlags) {
        if (RuntimeEnvironment.getApplication().checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return AudioRecord.ERROR;
        }
        bytesPerSecond = 2L * sampleRate[0] * Math.max(1, Integer.bitCount(channelMask));
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
        return sampleRate / 25 * channelCount * 2;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        return AudioRecord.SUCCESS;
    }

    private int pace(int bytes) {
        if (startNs < 0) {
            startNs = System.nanoTime();
        }
        delivered += bytes;
        long waitNs = startNs + delivered * 1_000_000_000L / bytesPerSecond - System.nanoTime();
        if (waitNs > 0) {
            try {
                Thread.sleep(waitNs / 1_000_000, (int) (waitNs % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return bytes;
    }

    @Implementation
    protected int native_read_in_byte_array(byte[] data, int offset, int size, boolean blocking) {
        java.util.Arrays.fill(data, offset, offset + size, (byte) 0);
        return pace(size);
    }

    @Implementation
    protected int native_read_in_short_array(short[] data, int offset, int size, boolean blocking) {
        java.util.Arrays.fill(data, offset, offset + size, (short) 0);
        return pace(size * 2) / 2;
    }

    @Implementation
    protected int native_read_in_direct_buffer(Object buffer, int size, boolean blocking) {
        ByteBuffer out = (ByteBuffer) buffer;
        size = Math.min(out.capacity(), size);
        for (int i = 0; i < size; i++) {
            out.put(i, (byte) 0);
        }
        return pace(size);
    }
}
