package com.briroro.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briroro.recorder.components.activities.VideoCompressDialogActivity;
import com.briroro.recorder.components.activities.VideoCompressProgressActivity;
import com.briroro.recorder.device.DeviceEgl;
import com.briroro.recorder.device.DeviceMediaCodec;
import com.briroro.recorder.device.DeviceMediaExtractor;
import com.briroro.recorder.device.DeviceMediaProjection;
import com.briroro.recorder.device.DeviceMediaRetriever;
import com.briroro.recorder.main.videos.compress.ui.SectionSeekBar;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Compress, from its entry (VideoCompressUtils.launchCompress, as the video menu and the tools tab
 * call it): the compress dialog, its compress button, the progress screen, and VideoCompressor2
 * re-encoding the recording into the video folder as yyyyMMdd_HHmmss_compressed.mp4.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMediaCodec.class, DeviceMediaProjection.class, DeviceMediaExtractor.class,
        DeviceMediaRetriever.class, DeviceEgl.class, DeviceEgl.Presentation.class})
public class VideoCompressor2Test {

    private Application app;
    private File dir;

    @Before
    public void setUp() throws Exception {
        app = LibraryTestSupport.mountStorage();
        dir = new File(app.getCacheDir(), "clips");
        dir.mkdirs();
        ShadowStatFs.registerStats(dir, 100_000, 100_000, 100_000);
        ShadowStatFs.registerStats(StoragePaths.videoDir.getPath(), 100_000, 100_000, 100_000);
    }

    @After
    public void tearDown() throws Exception {
        Field instance = VideoCompressor.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Opens the compress dialog for the video at path from its entry; returns the dialog's compress button. */
    private static View openDialog(String path) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        VideoCompressUtils.launchCompress(host, path);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(VideoCompressDialogActivity.class.getName(), started.getComponent().getClassName());
        Robolectric.buildActivity(VideoCompressDialogActivity.class, started).setup();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog().findViewById(R.id.sub_buy_btn);
    }

    @Test
    public void compressesFromTheDialogIntoTheVideoFolder() throws Exception {
        File source = VideoStitcherTest.record(dir, "src.mp4", 1000);
        View compress = openDialog(source.getPath());
        assertTrue(compress.isEnabled());
        // the user drags the resolution bar down to 240p
        ((SectionSeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.fenix_resolution_sb)).setProgress(240);
        compress.performClick();

        final Activity[] progress = new Activity[1];
        LibraryTestSupport.waitFor(() -> {
            Intent next = shadowOf(app).peekNextStartedActivity();
            if (progress[0] == null && next != null) {
                progress[0] = Robolectric.buildActivity(VideoCompressProgressActivity.class,
                        shadowOf(app).getNextStartedActivity()).setup().get();
            }
            return progress[0] != null && progress[0].isFinishing();
        });

        File[] out = new File(StoragePaths.videoDir.getPath()).listFiles((d, n) -> n.endsWith("_compressed.mp4"));
        assertEquals(1, out.length);
        assertTrue(out[0].getName(), out[0].getName().matches("\\d{8}_\\d{6}_compressed\\.mp4"));
        Mp4Parser parser = new Mp4Parser();
        parser.open(out[0].getPath());
        assertEquals(240, parser.getVideoTrack().format.width);
        // the encoder's height is a multiple of 16
        assertEquals(368, parser.getVideoTrack().format.height);
        assertTrue(parser.getAudioTrack() != null);
        assertTrue(out[0].length() < source.length());
    }

    @Test
    public void aClipBelowTheLimitsCannotBeCompressed() throws Exception {
        // a clip whose shorter side is under 240 and bitrate under 1 Mbps, made by the compressor itself
        File source = VideoStitcherTest.record(dir, "src.mp4", 600);
        File small = new File(dir, "small.mp4");
        VideoCompressor2 compressor = new VideoCompressor2(source.getPath(), small.getPath());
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
            }
        });
        compressor.compress(compressor.getBitrate() / 2, new Size(160, 240));
        LibraryTestSupport.waitFor(() -> result[0] != null);
        assertEquals(small.getPath(), result[0]);

        assertFalse(openDialog(small.getPath()).isEnabled());
    }

    @Test
    public void progressScreenDrawsItsPercent() {
        Activity screen = Robolectric.buildActivity(VideoCompressProgressActivity.class).setup().get();
        View root = screen.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        ViewGroup circle = screen.findViewById(R.id.share_cutting_progress);
        assertEquals(screen.getString(R.string.fenix_common_progress, 0), ((TextView) circle.getChildAt(0)).getText().toString());
    }
}
