package com.briroro.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.briroro.recorder.device.DeviceMediaCodec;
import com.briroro.recorder.device.DeviceMediaExtractor;
import com.briroro.recorder.device.DeviceMediaProjection;
import com.briroro.recorder.device.DeviceMediaRetriever;
import com.briroro.recorder.module.media.util.ExceptionUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The save's engine (VideoStitcher -> MediaPipeline -> muxer) over clips recorded by the app's own
 * recorder: clips joined in order, a kept range, and an unreadable clip.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMediaCodec.class, DeviceMediaProjection.class, DeviceMediaExtractor.class,
        DeviceMediaRetriever.class})
public class VideoStitcherTest {

    private File dir;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        CrashReportHub.initialize(context);
        dir = new File(context.getCacheDir(), "clips");
        dir.mkdirs();
        ShadowStatFs.registerStats(dir, 100_000, 100_000, 100_000);
    }

    /** A screen and microphone recording of about ms milliseconds, made by the app's recorder. */
    static File record(File dir, String name, long ms) throws Exception {
        File out = new File(dir, name);
        AdvancedRecorderTest.recordWithMicrophone(out, ms);
        return out;
    }

    /** Runs a stitch to its end; returns the error, or null when it finished at dest. */
    private static Exception stitch(File dest, List<VideoStitcher.StitchSource> sources) throws Exception {
        return stitch(new VideoStitcher(), dest, sources);
    }

    private static Exception stitch(VideoStitcher stitcher, File dest, List<VideoStitcher.StitchSource> sources) throws Exception {
        final Object[] result = new Object[1];
        final List<Integer> progress = new ArrayList<>();
        stitcher.setListener(new VideoStitcher.StitchListener() {
            public void onStart() {
            }

            public void onProgress(int percent) {
                progress.add(percent);
            }

            public void onError(Exception e) {
                result[0] = e;
            }

            public void onFinish(String destPath, long duration) {
                result[0] = destPath;
            }

            public void onCancel() {
                result[0] = "cancelled";
            }
        });
        assertEquals(0, stitcher.start(dest.getPath(), sources));
        long end = System.currentTimeMillis() + 30_000;
        while (result[0] == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        if (result[0] instanceof Exception) {
            return (Exception) result[0];
        }
        assertEquals(dest.getPath(), result[0]);
        assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
        return null;
    }

    private static Mp4TrackInfo[] tracks(File file) throws Exception {
        Mp4Parser parser = new Mp4Parser();
        parser.open(file.getPath());
        return new Mp4TrackInfo[] {parser.getVideoTrack(), parser.getAudioTrack()};
    }

    @Test
    public void joinsClipsOneAfterTheOther() throws Exception {
        File a = record(dir, "a.mp4", 600);
        File b = record(dir, "b.mp4", 1000);
        Mp4TrackInfo[] inA = tracks(a);
        Mp4TrackInfo[] inB = tracks(b);
        File dest = new File(dir, "joined.mp4");

        assertNull(stitch(dest, Arrays.<VideoStitcher.StitchSource>asList(
                new VideoStitcher.StitchSource<>(a.getPath(), 1),
                new VideoStitcher.StitchSource<>(b.getPath(), 1))));

        Mp4TrackInfo[] out = tracks(dest);
        assertEquals("video/avc", out[0].format.mime);
        assertEquals(320, out[0].format.width);
        // every picture and sound frame, but what of a real-pace clip lies past its duration in whole ms
        int pictures = inA[0].sampleTable.sampleCount + inB[0].sampleTable.sampleCount;
        assertTrue(out[0].sampleTable.sampleCount + " of " + pictures,
                out[0].sampleTable.sampleCount <= pictures && out[0].sampleTable.sampleCount >= pictures - 2);
        int sounds = inA[1].sampleTable.sampleCount + inB[1].sampleTable.sampleCount;
        assertTrue(out[1].sampleTable.sampleCount + " of " + sounds,
                out[1].sampleTable.sampleCount <= sounds && out[1].sampleTable.sampleCount >= sounds - 8);
        // The second clip starts where the first ended, its pictures and sound in the same place.
        int first = inA[0].sampleTable.sampleCount;
        long second = out[0].sampleTable.timestampsUs[first];
        assertTrue(second >= inA[0].sampleTable.timestampsUs[first - 1]);
        assertTrue(out[0].sampleTable.syncFlags[first]);
        assertEquals(inB[0].sampleTable.sizes[0], out[0].sampleTable.sizes[first]);
        long total = inA[0].durationUs + inB[0].durationUs;
        assertTrue("duration " + out[0].durationUs, Math.abs(out[0].durationUs - total) < 200_000);
    }

    @Test
    public void keepsOnlyTheTrimmedRange() throws Exception {
        File a = record(dir, "a.mp4", 1000);
        File dest = new File(dir, "trimmed.mp4");
        VideoStitcher.StitchSource<String> source = new VideoStitcher.StitchSource<>(a.getPath(), 1);
        source.trimStart = 0;
        source.trimEnd = 500_000;

        assertNull(stitch(dest, Arrays.<VideoStitcher.StitchSource>asList(source)));

        Mp4TrackInfo[] out = tracks(dest);
        long last = out[0].sampleTable.timestampsUs[out[0].sampleTable.sampleCount - 1];
        assertTrue("last picture at " + last, last < 500_000 && last > 350_000);
        assertTrue(out[1].sampleTable.timestampsUs[out[1].sampleTable.sampleCount - 1] < 520_000);
        assertTrue(out[0].sampleTable.sampleCount < tracks(a)[0].sampleTable.sampleCount);
    }

    @Test
    public void anUnreadableClipEndsInUnsupportedFile() throws Exception {
        File bad = new File(dir, "bad.mp4");
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("not a video at all".getBytes("UTF-8"));
        }
        File dest = new File(dir, "none.mp4");

        Exception e = stitch(dest, Arrays.<VideoStitcher.StitchSource>asList(new VideoStitcher.StitchSource<>(bad.getPath(), 1)));

        assertTrue(String.valueOf(e), e instanceof ExceptionUtil.UnsupportedFileException);
        assertFalse(dest.exists());
    }

    /** Each clip's video processor ends its thread once the save is done. */
    @Test
    public void aFinishedSaveLeavesNoProcessorThreadBehind() throws Exception {
        File a = record(dir, "a.mp4", 600);
        List<Thread> before = processorThreads();

        assertNull(stitch(new File(dir, "once.mp4"), Arrays.<VideoStitcher.StitchSource>asList(
                new VideoStitcher.StitchSource<>(a.getPath(), 1), new VideoStitcher.StitchSource<>(a.getPath(), 1))));

        for (Thread thread : processorThreads()) {
            if (!before.contains(thread)) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }
    }

    private static List<Thread> processorThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("VideoProcessor")) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /** Music under two clips: the audio goes through the pipeline's one encoder for both clips. */
    @Test
    public void joinsTwoClipsUnderMusic() throws Exception {
        File a = record(dir, "a.mp4", 600);
        File b = record(dir, "b.mp4", 1000);
        StickerRange music = new StickerRange();
        music.path = Mp4RepairerTest.song(new File(dir, "song.m4a"), 3000).getPath();
        music.volume = 1f;
        music.sourceRange = new android.util.Pair<>(0L, 3_000_000L);
        music.targetRange = new android.util.Pair<>(0L, 1_600_000L);
        VideoStitcher stitcher = new VideoStitcher();
        stitcher.setOverlays(Arrays.asList(music));
        File dest = new File(dir, "music.mp4");

        assertNull(stitch(stitcher, dest, Arrays.<VideoStitcher.StitchSource>asList(
                new VideoStitcher.StitchSource<>(a.getPath(), 1), new VideoStitcher.StitchSource<>(b.getPath(), 1))));

        Mp4TrackInfo[] out = tracks(dest);
        Mp4TrackInfo[] inA = tracks(a);
        assertTrue(out[0].sampleTable.sampleCount + " of " + inA[0].sampleTable.sampleCount,
                out[0].sampleTable.sampleCount > inA[0].sampleTable.sampleCount);
        assertTrue(out[1].sampleTable.sampleCount + " of " + inA[1].sampleTable.sampleCount,
                out[1].sampleTable.sampleCount > inA[1].sampleTable.sampleCount);
    }
}
