package com.briroro.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The save's render spec (ClipTimelineBuilder.buildRenderSpec, the step between VideoEditor and
 * VideoStitcher): trim modes, per-segment speed and the aspect watermark.
 */
@RunWith(RobolectricTestRunner.class)
public class ClipTimelineBuilderTest {

    private static MediaClip videoClip(int mode, long start, long end, long length) {
        MediaClip clip = new MediaClip();
        clip.mediaType = "video";
        clip.path = "/sdcard/clip.mp4";
        clip.width = 1280;
        clip.height = 720;
        clip.setTimelinePosition(length);
        clip.range.mode = mode;
        clip.setRange(start, end);
        return clip;
    }

    private static SpeedSegment speed(long start, long end, float speed) {
        SpeedSegment segment = new SpeedSegment();
        segment.startTime = start;
        segment.endTime = end;
        segment.speed = speed;
        return segment;
    }

    @Test
    public void cutMiddleKeepsBothSidesInMicrosecondsWithTheirSpeeds() {
        Timeline timeline = new Timeline();
        MediaClip clip = videoClip(2, 2000, 5000, 8000);
        clip.effects.add(speed(0, 2000, 2.0f));
        clip.effects.add(speed(2000, 8000, 1.0f));
        timeline.clips.add(clip);

        VideoStitcher.StitchConfig config = ClipTimelineBuilder.buildRenderSpec(timeline);

        assertEquals(1280, config.outputWidth);
        assertEquals(720, config.outputHeight);
        List<VideoStitcher.StitchSource> sources = config.sources;
        assertEquals(2, sources.size());
        assertEquals(0L, sources.get(0).trimStart);
        assertEquals(2000000L, sources.get(0).trimEnd);
        assertEquals(5000000L, sources.get(1).trimStart);
        assertEquals(8000000L, sources.get(1).trimEnd);
        assertEquals(1, sources.get(0).type);
        // Only the sped-up span is kept, in microseconds.
        List<SpeedConfig> speeds = sources.get(0).layers;
        assertEquals(1, speeds.size());
        assertEquals(2.0f, speeds.get(0).speed, 0f);
        assertEquals(Long.valueOf(2000000L), speeds.get(0).range.second);
        // An unflipped clip gets the watermark, sized for the 16:9 frame.
        TimelineEffect last = config.audioSources.get(config.audioSources.size() - 1);
        assertTrue(last instanceof WatermarkBitmap);
        assertTrue(last.enabled);
    }

    @Test
    public void keepRangeGivesOneSegmentAndNoClipGivesNoSpec() {
        Timeline timeline = new Timeline();
        timeline.settings.userClose = true;
        timeline.clips.add(videoClip(1, 1000, 3000, 8000));

        VideoStitcher.StitchConfig config = ClipTimelineBuilder.buildRenderSpec(timeline);

        assertEquals(1, config.sources.size());
        assertEquals(1000000L, config.sources.get(0).trimStart);
        assertEquals(3000000L, config.sources.get(0).trimEnd);
        assertTrue(config.audioSources.isEmpty());
        assertEquals(null, ClipTimelineBuilder.buildRenderSpec(new Timeline()));
    }
}
