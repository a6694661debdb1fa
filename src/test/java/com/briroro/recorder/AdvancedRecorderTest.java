package com.briroro.recorder;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import com.briroro.recorder.device.DeviceMediaCodec;
import com.briroro.recorder.device.DeviceMediaProjection;
import com.briroro.recorder.device.DeviceMicrophone;
import com.briroro.recorder.device.DeviceScreenCapture;

import com.briroro.recorder.module.media.util.ExceptionUtil;

import org.junit.After;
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

    @After
    public void tearDown() {
        DeviceMicrophone.clear();
    }

    @Test
    public void recordsScreenAndMicrophoneIntoMp4() throws Exception {
        DeviceMicrophone.install();
        Context context = RuntimeEnvironment.getApplication();
        MediaProjectionManager mpm = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        MediaProjection projection = mpm.getMediaProjection(DeviceScreenCapture.resultCode(), DeviceScreenCapture.consentData());
        File out = new File(context.getCacheDir(), "rec/test.mp4");
        String[] path = new String[1];
        Exception[] error = new Exception[1];
        long[] duration = new long[1];
        CountDownLatch done = new CountDownLatch(1);
        AdvancedRecorder recorder = new AdvancedRecorder(new AdvancedRecorder.AdvancedRecorderListener() {
            public void onStarted() {
            }

            public void onError(String msg, long d, Exception e) {
                path[0] = msg;
                error[0] = e;
                duration[0] = d;
                done.countDown();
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
        });
        recorder.setOutputPath(out.getPath());
        recorder.setVideoEncoder(new ProjectionScreenEncoder(projection, 320, 480, 160, 1_000_000, 20));
        recorder.setAudioEncoder(new AacEncoder(new AudioRecordWrapper(MediaRecorder.AudioSource.MIC, 44100,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 4096)));
        assertTrue(recorder.prepare());
        recorder.setAudioEnabled(true);
        recorder.start();
        ScreenEncoderTest.passTime(1000);
        recorder.stop();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertNull(error[0]);
        assertEquals(out.getPath(), path[0]);
        assertTrue("duration " + duration[0], duration[0] >= 500);
        List<String> boxes = boxes(out);
        assertEquals("[ftyp, mdat, moov]", boxes.toString());
    }

    @Test
    public void sizeLimitEndsTheRecordingWithFileTooLarge() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MediaProjectionManager mpm = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        MediaProjection projection = mpm.getMediaProjection(DeviceScreenCapture.resultCode(), DeviceScreenCapture.consentData());
        File out = new File(context.getCacheDir(), "rec/limited.mp4");
        Exception[] error = new Exception[1];
        CountDownLatch done = new CountDownLatch(1);
        AdvancedRecorder recorder = new AdvancedRecorder(new AdvancedRecorder.AdvancedRecorderListener() {
            public void onStarted() {
            }

            public void onError(String msg, long d, Exception e) {
                error[0] = e;
                done.countDown();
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
        });
        recorder.setOutputPath(out.getPath());
        recorder.setMaxFileSize(100_000);
        recorder.setVideoEncoder(new ProjectionScreenEncoder(projection, 320, 480, 160, 1_000_000, 20));
        assertTrue(recorder.prepare());
        recorder.start();
        ScreenEncoderTest.passTime(1000);
        assertTrue("the limit stops the recording by itself", done.await(10, TimeUnit.SECONDS));
        assertTrue(String.valueOf(error[0]), error[0] instanceof ExceptionUtil.FileTooLargeException);
    }
}
