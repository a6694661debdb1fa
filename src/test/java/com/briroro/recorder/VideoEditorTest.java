package com.briroro.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.briroro.recorder.device.DeviceEgl;
import com.briroro.recorder.device.DeviceMediaCodec;
import com.briroro.recorder.device.DeviceMediaExtractor;
import com.briroro.recorder.device.DeviceMediaProjection;
import com.briroro.recorder.device.DeviceMediaRetriever;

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
 * Saving an edit (VideoEditor, as the editor's save button runs it): two recordings, the second
 * trimmed to a kept range, rendered with the aspect watermark to yyyyMMdd_HHmmss_edited.mp4.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMediaCodec.class, DeviceMediaProjection.class, DeviceMediaExtractor.class,
        DeviceMediaRetriever.class, DeviceEgl.class, DeviceEgl.Presentation.class})
public class VideoEditorTest {

    @After
    public void tearDown() {
        ScreenshotFloatManagerTest.deleteFiles(StoragePaths.current.getDirectory());
    }

    private static MediaClip clip(File file, long durationMs) {
        MediaClip clip = new MediaClip();
        clip.clipId = Timeline.nextClipId();
        clip.path = file.getPath();
        clip.mediaType = "video";
        clip.width = 320;
        clip.height = 480;
        clip.setTimelinePosition(durationMs);
        return clip;
    }

    @Test
    public void savesTheEditedTimelineToANewFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // as the app's start does
        CrashReportHub.initialize(context);
        StoragePaths.init(context);
        AnalyticsReporter.init(context);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        File clips = new File(context.getCacheDir(), "clips");
        clips.mkdirs();
        File a = VideoStitcherTest.record(clips, "a.mp4", 600);
        File b = VideoStitcherTest.record(clips, "b.mp4", 1000);
        File saveDir = new File(StoragePaths.current.getDirectory());
        ShadowStatFs.registerStats(saveDir, 100_000, 100_000, 100_000);

        Timeline timeline = new Timeline();
        timeline.clips.add(clip(a, 600));
        MediaClip second = clip(b, 1000);
        second.range.mode = 1;
        second.setRange(0, 500);
        timeline.clips.add(second);

        VideoEditor editor = new VideoEditor(timeline, context);
        final Object[] result = new Object[1];
        editor.setListener(new VideoEditor.Callback() {
            public void onStart() {
            }

            public void onProgress(int progress) {
            }

            public void onSuccess(String path, boolean isUnflippedVideo) {
                result[0] = path;
            }

            public void onError(Exception e) {
                result[0] = e;
            }

            public void onCancel() {
                result[0] = "cancelled";
            }
        });
        editor.start();
        long end = System.currentTimeMillis() + 60_000;
        while (result[0] == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        assertTrue(String.valueOf(result[0]), result[0] instanceof String);
        File out = new File((String) result[0]);
        assertEquals(saveDir, out.getParentFile());
        assertTrue(out.getName(), out.getName().matches("\\d{8}_\\d{6}_edited\\.mp4"));
        assertEquals("[ftyp, mdat, moov]", AdvancedRecorderTest.boxes(out).toString());
        Mp4Parser parser = new Mp4Parser();
        parser.open(out.getPath());
        Mp4TrackInfo video = parser.getVideoTrack();
        assertEquals("video/avc", video.format.mime);
        assertTrue(parser.getAudioTrack() != null);
        long duration = video.durationUs;
        assertTrue("duration " + duration, duration > 900_000 && duration < 1_400_000);
    }
}
