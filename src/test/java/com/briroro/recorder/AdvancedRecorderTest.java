package com.briroro.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import com.briroro.recorder.device.DeviceMediaCodec;
import com.briroro.recorder.device.DeviceMediaProjection;
import com.briroro.recorder.device.DeviceScreenCapture;

import com.briroro.recorder.module.media.encode.audio.AudioRecordTask;
import com.briroro.recorder.module.media.util.ExceptionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMediaCodec.class, DeviceMediaProjection.class})
public class AdvancedRecorderTest {

    /** Top-level box types of an MP4 file, and the handler types of its tracks. */
    static List<String> boxes(File file) throws Exception {
        List<String> types = new ArrayList<>();
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long pos = 0;
            while (pos + 8 <= in.length()) {
                in.seek(pos);
                long size = in.readInt() & 0xFFFFFFFFL;
                byte[] type = new byte[4];
                in.readFully(type);
                if (size == 1) {
                    size = in.readLong();
                }
                types.add(new String(type, "US-ASCII"));
                if (size < 8) {
                    break;
                }
                pos += size;
            }
            assertEquals("boxes end at the end of the file", in.length(), pos);
        }
        return types;
    }

    /** The recorder's listener: the recording's end (path, duration, error) counts it down. */
    static final class Ended extends CountDownLatch implements AdvancedRecorder.AdvancedRecorderListener {
        String path;
        long duration;
        Exception error;

        Ended() {
            super(1);
        }

        public void onError(String msg, long d, Exception e) {
            path = msg;
            duration = d;
            error = e;
            countDown();
        }

        public void onStarted() {
        }

        public void onStopped() {
        }

        public void onPaused() {
        }

        public void onResumed() {
        }

        public void onProgress(long d, boolean skipped) {
        }

        public void onReleased() {
        }
    }

    /** An AdvancedRecorder of the screen (320x480) into out, telling ended of its end. */
    private static AdvancedRecorder screenRecorder(File out, Ended ended) {
        Context context = RuntimeEnvironment.getApplication();
        MediaProjectionManager mpm = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        MediaProjection projection = mpm.getMediaProjection(DeviceScreenCapture.resultCode(), DeviceScreenCapture.consentData());
        AdvancedRecorder recorder = new AdvancedRecorder(ended);
        recorder.setOutputPath(out.getPath());
        recorder.setVideoEncoder(new ProjectionScreenEncoder(projection, 320, 480, 160, 1_000_000, 20));
        return recorder;
    }

    /** Records the screen alone (no sound track) into out for about ms. */
    static void recordScreen(File out, long ms) throws Exception {
        Ended ended = new Ended();
        AdvancedRecorder recorder = screenRecorder(out, ended);
        assertTrue(recorder.prepare());
        recorder.start();
        ScreenEncoderTest.passTime(ms);
        recorder.stop();
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        assertNull(ended.error);
    }

    /** Records the screen and microphone into out for about ms, stops and returns the recording's end. */
    static Ended recordWithMicrophone(File out, long ms) throws Exception {
        return recordWithMicrophone(out, ms, () -> null);
    }

    /** The same, with what happens at ms before the recording is stopped (a crash's snapshot). */
    static Ended recordWithMicrophone(File out, long ms, java.util.concurrent.Callable<?> atEnd) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Ended ended = new Ended();
        AdvancedRecorder recorder = screenRecorder(out, ended);
        recorder.setAudioEncoder(new AacEncoder(new AudioRecordWrapper(MediaRecorder.AudioSource.MIC, 44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 4096)));
        assertTrue(recorder.prepare());
        recorder.setAudioEnabled(true);
        recorder.start();
        ScreenEncoderTest.passTime(ms);
        atEnd.call();
        recorder.stop();
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        assertNull(ended.error);
        return ended;
    }

    @Test
    public void recordsScreenAndMicrophoneIntoMp4() throws Exception {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rec/test.mp4");
        Ended ended = recordWithMicrophone(out, 1000);
        assertEquals(out.getPath(), ended.path);
        assertTrue("duration " + ended.duration, ended.duration >= 500);
        List<String> boxes = boxes(out);
        assertEquals("[ftyp, mdat, moov]", boxes.toString());
    }

    @Test
    public void theMicrophoneStartedAgainAfterItsStopGivesSoundTimedFromTheNewStart() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        final List<Long> times = java.util.Collections.synchronizedList(new ArrayList<>());
        AudioRecordTask task = new AudioRecordTask(44100, 1, new AudioRecordTask.AudioDataListener() {
            @Override public void onAudioBuffer(AudioRecordTask t, FrameBuffer buffer) {
                // how far the frame's time runs ahead of the clock
                times.add(buffer.timeUs - System.nanoTime() / 1000);
                buffer.release();
            }
            @Override public void onError(AudioRecordTask t, Exception ex) {}
        });
        for (int run = 0; run < 2; run++) {
            times.clear();
            assertTrue(task.initialize());
            task.start();
            for (int i = 0; i < 500 && times.size() < 20; i++) {
                Thread.sleep(10);
            }
            task.stop();
            Thread.sleep(200);
            assertTrue("run " + run + " gave " + times.size() + " frames", times.size() >= 20);
            // the first frame is stamped at the start, not after the sound of the run before
            assertTrue("ahead by " + times.get(0), times.get(0) <= 0);
        }
    }

    @Test
    public void theVideoConfigNamesTheProfileAndLevelOfItsSps() throws Exception {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rec/avc.mp4");
        recordScreen(out, 500);
        byte[] data = java.nio.file.Files.readAllBytes(out.toPath());
        int avcC = new String(data, "ISO-8859-1").indexOf("avcC") + 4;
        // the record's profile, compatibility and level bytes, then its first SPS's (after length and NAL header)
        assertEquals(java.util.Arrays.toString(java.util.Arrays.copyOfRange(data, avcC + 9, avcC + 12)),
                java.util.Arrays.toString(java.util.Arrays.copyOfRange(data, avcC + 1, avcC + 4)));
    }

    @Test
    public void sizeLimitEndsTheRecordingWithFileTooLarge() throws Exception {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rec/limited.mp4");
        Ended ended = new Ended();
        AdvancedRecorder recorder = screenRecorder(out, ended);
        recorder.setMaxFileSize(2_000);
        assertTrue(recorder.prepare());
        recorder.start();
        ScreenEncoderTest.passTime(1000);
        assertTrue("the limit stops the recording by itself", ended.await(10, TimeUnit.SECONDS));
        assertTrue(String.valueOf(ended.error), ended.error instanceof ExceptionUtil.FileTooLargeException);
    }
}
