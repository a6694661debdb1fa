package com.briroro.recorder.device;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;

/**
 * Stand-in for the device microphone: Robolectric's AudioRecord gives silence at once for any
 * read; this source gives it at the pace of a real microphone (a read waits for the time its
 * 16-bit samples take to record). install() before recording, clear() after.
 */
public final class DeviceMicrophone {

    private DeviceMicrophone() {
    }

    public static void install() {
        ShadowAudioRecord.setSourceProvider(DeviceMicrophone::sourceFor);
    }

    public static void clear() {
        ShadowAudioRecord.clearSource();
    }

    private static ShadowAudioRecord.AudioRecordSource sourceFor(AudioRecord record) {
        final long bytesPerSecond = 2L * record.getSampleRate() * Math.max(1, record.getChannelCount());
        return new ShadowAudioRecord.AudioRecordSource() {
            private long startNs = -1;
            private long delivered;

            private int pace(int bytes) {
                if (startNs < 0) {
                    startNs = System.nanoTime();
                }
                delivered += bytes;
                long dueNs = startNs + delivered * 1_000_000_000L / bytesPerSecond;
                long waitNs = dueNs - System.nanoTime();
                if (waitNs > 0) {
                    try {
                        Thread.sleep(waitNs / 1_000_000, (int) (waitNs % 1_000_000));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                return bytes;
            }

            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                java.util.Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
                return pace(sizeInBytes);
            }

            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                int size = Math.min(buffer.remaining(), sizeInBytes);
                for (int i = 0; i < size; i++) {
                    buffer.put((byte) 0);
                }
                return pace(size);
            }
        };
    }
}
