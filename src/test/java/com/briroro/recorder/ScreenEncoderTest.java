package com.briroro.recorder;

import android.content.Context;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;

import com.briroro.recorder.device.DeviceMediaCodec;
import com.briroro.recorder.device.DeviceMediaProjection;
import com.briroro.recorder.device.DeviceScreenCapture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMediaCodec.class, DeviceMediaProjection.class})
public class ScreenEncoderTest {

    /** Advances Robolectric's clock (which the capture ticks wait on) along with real time. */
    static void passTime(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    @Test
    public void projectionEncoderEmitsKeyFrameFirstAndEndsOnStop() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MediaProjectionManager mpm = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        MediaProjection projection = mpm.getMediaProjection(DeviceScreenCapture.resultCode(), DeviceScreenCapture.consentData());
        assertNotNull(projection);

        ProjectionScreenEncoder encoder = new ProjectionScreenEncoder(projection, 320, 480, 160, 1_000_000, 20);
        AtomicInteger frames = new AtomicInteger();
        AtomicInteger firstFlags = new AtomicInteger(-1);
        CountDownLatch stopped = new CountDownLatch(1);
        MediaFormat[] format = new MediaFormat[1];
        encoder.setListener(new CodecBase.CodecListener() {
            @Override
            public int onFormatChanged(CodecBase codec, boolean isVideo, MediaFormat f) {
                format[0] = f;
                return 0;
            }

            @Override
            public void onFrame(CodecBase codec, boolean isVideo, FrameBuffer frame) {
                if (frames.getAndIncrement() == 0) {
                    firstFlags.set(frame.info.flags);
                }
                frame.release();
            }

            @Override
            public void onStopped(CodecBase codec, boolean isVideo) {
                stopped.countDown();
            }
        });
        assertTrue(encoder.prepare());
        encoder.start(System.nanoTime() / 1000);
        passTime(600);
        encoder.stop();
        assertTrue(stopped.await(5, TimeUnit.SECONDS));
        assertTrue("frames " + frames.get(), frames.get() >= 3);
        assertEquals(android.media.MediaCodec.BUFFER_FLAG_KEY_FRAME, firstFlags.get() & android.media.MediaCodec.BUFFER_FLAG_KEY_FRAME);
        assertEquals(320, format[0].getInteger(MediaFormat.KEY_WIDTH));
        assertNotNull(format[0].getByteBuffer("csd-0"));
    }

    /** A thread with no EGL context current, as a plain thread on a phone. */
    @org.robolectric.annotation.Implements(android.opengl.EGL14.class)
    public static class NoCurrentEgl extends com.briroro.recorder.device.DeviceEgl {
        @org.robolectric.annotation.Implementation
        protected static android.opengl.EGLContext eglGetCurrentContext() {
            return android.opengl.EGL14.EGL_NO_CONTEXT;
        }
    }

    @Test
    @Config(shadows = NoCurrentEgl.class)
    public void rendererQuitWhileFlushingFramesStillReleases() throws Exception {
        CountDownLatch drawing = new CountDownLatch(1);
        CountDownLatch drawn = new CountDownLatch(1);
        CountDownLatch released = new CountDownLatch(1);
        BaseGLRenderer renderer = new BaseGLRenderer() {
            @Override
            public void onStart() {
                drawing.countDown();
                try {
                    drawn.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            @Override
            public void release() {
                released.countDown();
            }
        };
        renderer.setFlushPending(true);
        renderer.onFrameAvailable(null);
        assertTrue(drawing.await(5, TimeUnit.SECONDS));
        // quit while a frame draws, and the next frame comes before quit's teardown runs
        renderer.quit();
        renderer.onFrameAvailable(null);
        drawn.countDown();
        assertTrue(released.await(5, TimeUnit.SECONDS));
    }
}
