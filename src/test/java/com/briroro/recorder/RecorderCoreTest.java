package com.briroro.recorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import com.briroro.recorder.device.DeviceEgl;
import com.briroro.recorder.device.DeviceMediaCodec;
import com.briroro.recorder.device.DeviceMediaProjection;
import com.briroro.recorder.device.DeviceScreenCapture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMediaCodec.class, DeviceMediaProjection.class, DeviceEgl.class, DeviceEgl.Presentation.class})
public class RecorderCoreTest {

    private final CountDownLatch ended = new CountDownLatch(1);
    private final CountDownLatch started = new CountDownLatch(1);
    private String path;
    private Exception error;
    private boolean stoppedWithoutFile;

    private final RecorderCore.RecorderCallback callback = new RecorderCore.RecorderCallback() {
        public void onStarted() {
            started.countDown();
        }

        public void onError(String msg, long duration, Exception e) {
            path = msg;
            error = e;
            ended.countDown();
        }

        public void onStopped() {
            stoppedWithoutFile = true;
            ended.countDown();
        }

        public void onPaused() {
        }

        public void onResumed() {
        }
    };

    private RecorderCore core;
    private File out;

    @After
    public void tearDown() {
        if (core != null) {
            core.release();
        }
    }

    private void startRecorder(String name, int encoderLevel) throws Exception {
        out = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Context context = RuntimeEnvironment.getApplication();
        CrashReportHub.initialize(context);
        MediaProjectionManager mpm = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        MediaProjection projection = mpm.getMediaProjection(DeviceScreenCapture.resultCode(), DeviceScreenCapture.consentData());
        core = new RecorderCore(context);
        core.setStateListener(callback);
        core.setOutputPath(out.getPath());
        core.setBitrate(2_000_000);
        core.setVideoSize(320, 480);
        core.setFrameRate(20);
        core.setMuted(true);
        core.setRecordLevel(encoderLevel);
        core.startRecord(projection, new AudioRecordWrapper(MediaRecorder.AudioSource.MIC, 44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 4096));
        assertTrue(started.await(5, TimeUnit.SECONDS));
        assertTrue(core.isRunning());
    }

    /** Stops the recorder, waits for its path and returns the written file's duration (ms). */
    private long stopAndMeasure() throws Exception {
        core.stop();
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        assertNull(error);
        assertEquals(out.getPath(), path);
        return movieDurationMs(out);
    }

    /** The movie header's duration (ms) of an MP4 written by MediaTracks. */
    private static long movieDurationMs(File file) throws Exception {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long pos = 0;
            while (pos < in.length()) {
                in.seek(pos);
                long size = in.readInt() & 0xFFFFFFFFL;
                int type = in.readInt();
                if (type == 0x6D6F6F76) { // moov: mvhd comes first
                    in.skipBytes(8 + 12);
                    int timescale = in.readInt();
                    return (in.readInt() & 0xFFFFFFFFL) * 1000 / timescale;
                }
                pos += size;
            }
        }
        return -1;
    }

    @Test
    public void recordsToMp4AndReportsItsPathOnStop() throws Exception {
        startRecorder("core.mp4", 1);
        ScreenEncoderTest.passTime(1000);
        long durationMs = stopAndMeasure();
        assertFalse(core.isRunning());
        assertTrue("duration " + durationMs, durationMs >= 800 && durationMs <= 3000);
    }

    @Test
    public void glEncoderLevelRecordsToo() throws Exception {
        startRecorder("gl.mp4", 0);
        ScreenEncoderTest.passTime(800);
        assertTrue(stopAndMeasure() > 0);
    }

    @Test
    public void pausedTimeIsLeftOutOfTheFile() throws Exception {
        startRecorder("paused.mp4", 1);
        ScreenEncoderTest.passTime(700);
        core.pause();
        ScreenEncoderTest.passTime(300);
        assertTrue("isRecording reports the pause", core.isRecording());
        ScreenEncoderTest.passTime(1200);
        core.resume();
        ScreenEncoderTest.passTime(700);
        long durationMs = stopAndMeasure();
        assertTrue("duration " + durationMs, durationMs >= 1000 && durationMs < 2200);
    }

    @Test
    public void aRecordingCutByACrashIsRepairedWithItsFramesAndDuration() throws Exception {
        startRecorder("crashed.mp4", 1);
        ScreenEncoderTest.passTime(1500);
        long durationMs = stopAndMeasure();
        Mp4Parser parser = new Mp4Parser();
        parser.open(out.getPath());
        int frames = parser.getVideoTrack().sampleTable.sampleCount;
        Mp4RepairerTest.cutMoov(out);

        File repaired = Mp4RepairerTest.repairWithManager(out);
        parser = new Mp4Parser();
        parser.open(repaired.getPath());
        // The last frame may have been cut with the file's end.
        assertTrue(parser.getVideoTrack().sampleTable.sampleCount >= frames - 1);
        long repairedMs = movieDurationMs(repaired);
        assertTrue(durationMs + " -> " + repairedMs, Math.abs(repairedMs - durationMs) <= durationMs / 10);
    }

    @Test
    public void discardDeletesTheFileAndReportsNoPath() throws Exception {
        startRecorder("discarded.mp4", 1);
        ScreenEncoderTest.passTime(400);
        core.discard();
        assertTrue(ended.await(10, TimeUnit.SECONDS));
        assertTrue(stoppedWithoutFile);
        assertNull(path);
        Thread.sleep(300);
        assertFalse(out.exists());
    }
}
