package com.briroro.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.briroro.recorder.device.DeviceEgl;
import com.briroro.recorder.device.DeviceMediaCodec;
import com.briroro.recorder.device.DeviceMediaExtractor;
import com.briroro.recorder.device.DeviceMediaProjection;
import com.briroro.recorder.device.DeviceMediaRetriever;
import com.briroro.recorder.device.DeviceMicrophone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

/**
 * Compress (VideoCompressor2, behind the compress progress screen): a recording re-encoded at a
 * smaller size into a new file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMediaCodec.class, DeviceMediaProjection.class, DeviceMediaExtractor.class,
        DeviceMediaRetriever.class, DeviceEgl.class, DeviceEgl.Presentation.class})
public class VideoCompressor2Test {

    @After
    public void tearDown() {
        DeviceMicrophone.clear();
    }

    @Test
    public void compressesToTheChosenSize() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getCacheDir(), "clips");
        dir.mkdirs();
        ShadowStatFs.registerStats(dir, 100_000, 100_000, 100_000);
        File source = VideoStitcherTest.record(dir, "src.mp4", 1000);
        File dest = new File(dir, "small.mp4");
        VideoCompressor2 compressor = new VideoCompressor2(source.getPath(), dest.getPath());
        final Object[] result = new Object[1];
        compressor.setListener(new VideoCompressor2.CompressListener() {
            public void onStart(VideoCompressor2 c) {
            }

            public void onProgress(VideoCompressor2 c, int progress) {
            }

            public void onError(VideoCompressor2 c, Exception e) {
                result[0] = e;
            }

            public void onSuccess(VideoCompressor2 c, String outputPath) {
                result[0] = outputPath;
            }

            public void onCancel(VideoCompressor2 c) {
                result[0] = "cancelled";
            }
        });

        compressor.compress(compressor.getBitrate() / 2, new Size(160, 240));
        long end = System.currentTimeMillis() + 30_000;
        while (result[0] == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        assertEquals(dest.getPath(), result[0]);
        Mp4Parser parser = new Mp4Parser();
        parser.open(dest.getPath());
        assertEquals(160, parser.getVideoTrack().format.width);
        assertEquals(240, parser.getVideoTrack().format.height);
        assertTrue(parser.getAudioTrack() != null);
        assertTrue(dest.length() < source.length());
    }
}
