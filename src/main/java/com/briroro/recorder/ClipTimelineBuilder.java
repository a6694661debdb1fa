/*
 * Turns a Timeline into a VideoStitcher.StitchConfig for rendering. buildRenderSpec first settles
 * the output size through computeOutputSize and returns null when that fails. It then fills
 * overlays from the timeline's titles, audioSources from the effect builders, and sources from
 * per-clip segments in clip order. Each clip yields either one image segment or one video segment
 * per kept time range, with crop, rotation, filter, speed and mosaic settings resolved by small
 * null-tolerant helpers. Every timeline time is multiplied by 1000 before it goes into the config,
 * and getTimeOffset always adds zero.
 */
package com.briroro.recorder;

import android.graphics.RectF;
import android.util.Pair;
import android.util.Range;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClipTimelineBuilder {
    /**
     * Returns null when no output size can be found, for example when there is no main clip or its
     * width or height is not positive; callers must handle that before rendering.
     */
    public static VideoStitcher.StitchConfig buildRenderSpec(Timeline timeline) {
        Size size = computeOutputSize(timeline);
        if (size == null) {
            return null;
        }

        VideoStitcher.StitchConfig config = new VideoStitcher.StitchConfig();
        config.outputWidth = size.getWidth();
        config.outputHeight = size.getHeight();
        // Built from timeline.titles; the list is empty, not null, when there are none.
        config.overlays = buildStickerRanges(timeline);
        // The size passed here is known to be non-null, which addAspectEffect relies on when it
        // divides width by height.
        config.audioSources = buildEffects(timeline, size);

        // With no clips, sources is left unassigned rather than set to an empty list.
        if (!timeline.clips.isEmpty()) {
            config.sources = new ArrayList<>(timeline.clips.size());
            for (MediaClip clip : timeline.clips) {
                // Segments are appended in clip order, so a clip with two kept ranges contributes
                // two consecutive sources.
                config.sources.addAll(buildClipSegments(clip));
            }
        }
        return config;
    }

    private static List<VideoStitcher.StitchSource> buildClipSegments(MediaClip clip) {
        // Intro and outro clips render from their mask bitmap; every other clip renders from its
        // file path.
        if (clip.isIntroOrOutro()) {
            return buildImageSegments(clip);
        }
        return buildVideoSegments(clip);
    }

    /**
     * A mask counts only when its bitmap is present and not recycled and its duration is positive.
     */
    private static boolean isBitmapUsable(IntroOutroInfo mask) {
        return mask != null &&
                mask.bitmap != null &&
                !mask.bitmap.isRecycled() &&
                mask.duration > 0;
    }

    private static List<VideoStitcher.StitchSource> buildImageSegments(MediaClip clip) {
        // The shared empty list is immutable; the caller only copies from it with addAll.
        List<VideoStitcher.StitchSource> segments = Collections.emptyList();
        IntroOutroInfo mask = clip.mask;
        if (isBitmapUsable(mask)) {
            segments = new ArrayList<>(2);
            // The single still segment spans from 0 to the clip's timeline position times 1000, at
            // speed 1.0, with no rotation, crop, filter, speed or mosaic ranges.
            VideoStitcher.StitchSource segment = new VideoStitcher.StitchSource<>(
                    mask.bitmap,
                    0L,
                    1000L * clip.getTimelinePosition(),
                    1.0f,
                    0,
                    null,
                    true,
                    null,
                    null,
                    null
            );
            // Type 16 is the same value buildVideoSegments gives image clips.
            segment.type = 16;
            segments.add(segment);
        }
        return segments;
    }

    private static List<VideoStitcher.StitchSource> buildVideoSegments(MediaClip clip) {
        TimedItem layer = buildLayerInfo(clip.animation);
        int rotation = getRotation(clip.filter);
        FilterType type = getFilterSource(clip.textOverlay);
        RectF cropRect = getCropRect(clip.transform);
        // Size, rotation and crop are copied onto the layer only when it is marked valid, which
        // buildLayerInfo does for overlay type 1; a bitmap layer keeps its defaults. The crop is
        // copied into a new RectF so later edits to the clip's rect do not move the layer.
        if (layer != null && layer.valid) {
            layer.width = clip.width;
            layer.height = clip.height;
            layer.rotation = rotation;
            layer.cropRect = new RectF(cropRect);
        }
        List<SpeedConfig> speedRanges = buildSpeedRanges(clip.effects);
        List<Range<Long>> intervals = buildTimeRanges(clip);
        List<MosaicConfig> mosaicRanges = buildWatermarkRanges(clip.getKeyframes());
        // Every segment built below shares the same layer, speed list and mosaic list; speedRanges
        // and mosaicRanges may be null.
        List<VideoStitcher.StitchSource> segments = new ArrayList<>(intervals.size());
        for (Range<Long> range : intervals) {
            VideoStitcher.StitchSource segment = new VideoStitcher.StitchSource<>(
                    clip.path,
                    range.getLower() * 1000L,
                    range.getUpper() * 1000L,
                    clip.speed,
                    rotation,
                    cropRect,
                    true,
                    type,
                    speedRanges,
                    mosaicRanges
            );
            // A clip that is neither video nor image keeps the segment's default type.
            if (clip.isVideo()) {
                segment.type = 1;
            } else if (clip.isImage()) {
                segment.type = 16;
            }
            segment.filter = layer;
            segments.add(segment);
        }
        return segments;
    }

    private static boolean isLayerVisible(BackgroundImageInfo overlay) {
        // Type 1 layers need no bitmap; any other layer is visible only when it has a bitmap.
        if (overlay != null && overlay.type == 1) {
            return true;
        }

        return overlay != null && overlay.bitmap != null;
    }

    private static TimedItem buildLayerInfo(BackgroundImageInfo overlay) {
        if (isLayerVisible(overlay)) {
            TimedItem layer = new TimedItem<>();
            if (overlay.type == 1) {
                layer.valid = true;
            } else {
                layer.data = overlay.bitmap;
            }
            // The overlay's blur value goes into index for both kinds of layer.
            layer.index = overlay.blur;
            return layer;
        }
        return null;
    }

    private static boolean hasCropRect(CropInfo crop) {
        // An empty rect counts the same as no crop, so getCropRect passes null as the segment's
        // crop.
        return crop != null && crop.cropRect != null && !crop.cropRect.isEmpty();
    }

    private static RectF getCropRect(CropInfo crop) {
        return hasCropRect(crop) ? crop.cropRect : null;
    }

    private static boolean hasRotation(RotationInfo info) {
        return info != null && info.rotation != 0;
    }

    private static int getRotation(RotationInfo info) {
        return hasRotation(info) ? info.rotation : 0;
    }

    private static boolean hasFilter(FilterInfo info) {
        return info != null && info.type != null;
    }

    private static FilterType getFilterSource(FilterInfo info) {
        return hasFilter(info) ? info.type : null;
    }

    private static boolean hasSpeedPoints(List<SpeedSegment> points) {
        return points != null && !points.isEmpty();
    }

    /**
     * Returns null for a null or empty list, and an empty list when every point has speed 1.0.
     * Each kept point becomes a range with its times multiplied by 1000, so 2000 to 4000 at speed
     * 2.0 becomes 2000000 to 4000000.
     */
    private static List<SpeedConfig>
    buildSpeedRanges(List<SpeedSegment> points) {
        List<SpeedConfig> ranges = null;
        if (hasSpeedPoints(points)) {
            ranges = new ArrayList<>(points.size());
            for (SpeedSegment point : points) {
                if (point.speed != 1.0f) {
                    ranges.add(new SpeedConfig(
                            new Pair<>(point.startTime * 1000L, point.endTime * 1000L),
                            point.speed));
                }
            }
        }
        return ranges;
    }

    private static boolean hasWatermarks(
            List<MosaicSegment> marks) {
        return marks != null && !marks.isEmpty();
    }

    /**
     * Same null rule as the speed ranges; marks whose item or bitmap is missing, or whose bitmap
     * is recycled, are dropped.
     */
    private static List<MosaicConfig> buildWatermarkRanges(
            List<MosaicSegment> marks) {
        List<MosaicConfig> ranges = null;
        if (hasWatermarks(marks)) {
            ranges = new ArrayList<>(marks.size());
            for (MosaicSegment mark : marks) {
                if (mark.mosaicItem != null
                        && mark.mosaicItem.bitmap != null
                        && !mark.mosaicItem.bitmap.isRecycled()) {
                    ranges.add(new MosaicConfig(
                            new Pair<>(mark.startTime * 1000L, mark.endTime * 1000L),
                            mark.mosaicItem.bitmap,
                            mark.mosaicItem.shape));
                }
            }
        }
        return ranges;
    }

    /**
     * Mode 1 keeps only start to end; mode 2 removes start to end and keeps the parts before and
     * after it; any other mode keeps 0 to the timeline position. For start 2000, end 5000 and
     * position 10000, mode 1 gives [2000, 5000] and mode 2 gives [0, 2000] and [5000, 10000].
     * Range.create requires each lower bound to be no greater than its upper bound.
     */
    private static List<Range<Long>>
    buildTimeRanges(MediaClip clip) {
        List<Range<Long>> ranges = new ArrayList<>();
        if (clip.range.mode == 1) {
            ranges.add(Range.create(clip.range.start,
                    clip.range.end));
        } else if (clip.range.mode == 2) {
            ranges.add(Range.create(0L, clip.range.start));
            ranges.add(Range.create(clip.range.end,
                    clip.getTimelinePosition()));
        } else {
            ranges.add(Range.create(0L, clip.getTimelinePosition()));
        }
        return ranges;
    }

    private static boolean hasStickers(Timeline timeline) {
        return timeline.titles != null && !timeline.titles.isEmpty();
    }

    private static List<StickerRange> buildStickerRanges(
            Timeline timeline) {
        // Each title's source range and target range are scaled by 1000; the target is the title's
        // left and right position plus the time offset.
        List<StickerRange> ranges = Collections.emptyList();
        if (hasStickers(timeline)) {
            ranges = new ArrayList<>(timeline.titles.size());
            long timeOffset = getTimeOffset(timeline);
            for (BgmInfo title : timeline.titles) {
                StickerRange range = new StickerRange();
                range.looper = title.looper;
                range.path = title.musicPath;
                range.name = title.musicName;
                range.volume = title.musicVolume;
                range.sourceRange = new Pair<>(title.musicStartTime * 1000L,
                        title.musicEndTime * 1000L);
                range.targetRange = new Pair<>(
                        (title.positionLeft + timeOffset) * 1000L,
                        (title.positionRight + timeOffset) * 1000L);
                ranges.add(range);
            }
        }
        return ranges;
    }

    private static List<TimelineEffect> buildEffects(
            Timeline timeline, Size size) {
        // The order of these calls sets the list order: blur items, then text items, then per-clip
        // frame items, then the aspect item.
        ArrayList<TimelineEffect> effects = new ArrayList<>();
        addBlurEffects(timeline, effects);
        addTextEffects(timeline, effects);
        addSubtitleEffects(timeline, effects);
        addAspectEffect(timeline, size, effects);
        return effects;
    }

    private static boolean hasBlurItems(Timeline timeline) {
        return timeline.overlays != null
                && !timeline.overlays.isEmpty();
    }

    private static void addBlurEffects(Timeline timeline,
                                       List<TimelineEffect> filled) {
        if (hasBlurItems(timeline)) {
            long timeOffset = getTimeOffset(timeline);
            for (PictureInfo item : timeline.overlays) {
                long start = timeOffset + item.startTime;
                long end = timeOffset + item.endTime;
                // Items shorter than 1000 are skipped, so 0 to 999 is dropped and 0 to 1000 is
                // kept.
                if ((end - start) < 1000L) {
                    continue;
                }
                TimelineEffect effect = new TimelineEffect<>();
                effect.enabled = true;
                effect.anchorX = item.centerX;
                effect.anchorY = item.centerY;
                effect.scale = item.width;
                effect.aspectRatio = item.aspectRatio;
                // Rotation is negated before it reaches the effect.
                effect.rotation = -item.rotate;
                effect.timeRange = new Pair<>(start * 1000L, end * 1000L);
                effect.data = item.path;
                filled.add(effect);
            }
        }
    }

    private static boolean hasTextItems(Timeline timeline) {
        return timeline.audioClips != null
                && !timeline.audioClips.isEmpty();
    }

    private static void addTextEffects(Timeline timeline,
                                       List<TimelineEffect> filled) {
        if (hasTextItems(timeline)) {
            long timeOffset = getTimeOffset(timeline);
            for (CaptionInfo item : timeline.audioClips) {
                long start = timeOffset + item.startTime;
                long end = timeOffset + item.endTime;
                // Text items use the same minimum length of 1000 as blur items.
                if ((end - start) < 1000L) {
                    continue;
                }
                TimelineEffect effect = new TimelineEffect<>();
                effect.enabled = true;
                effect.anchorX = item.centerX;
                effect.anchorY = item.centerY;
                effect.rotation = -item.rotate;
                effect.timeRange = new Pair<>(start * 1000L, end * 1000L);
                TextStyle style = new TextStyle();
                style.enabled = true;
                style.text = item.text;
                style.textColor = item.textColor;
                style.textSize = item.textSize;
                // A missing typeface gives a null typeface name instead of failing.
                style.typeface = item.typeface != null ? item.typeface.name : null;
                effect.data = style;
                filled.add(effect);
            }
        }
    }

    private static boolean hasSubtitles(Timeline timeline) {
        // Returns true as soon as any clip has a chromaKey; timeline.clips must be non-null here.
        for (MediaClip clip : timeline.clips) {
            if (clip.chromaKey != null) {
                return true;
            }
        }
        return false;
    }

    private static void addSubtitleEffects(Timeline timeline,
                                           List<TimelineEffect> filled) {
        if (!hasSubtitles(timeline)) {
            return;
        }

        long timeOffset = getTimeOffset(timeline);
        // The size is computed again here, and null means no frame effect is added.
        Size size = computeOutputSize(timeline);
        if (size == null) {
            return;
        }
        // Orientation -1 picks the portrait file, 1 the landscape file, and any other value the
        // square file.
        int layout = ProjectUtils.getOrientation(timeline);
        for (MediaClip clip : timeline.clips) {
            long start = timeOffset + 0;
            // Each clip covers the span after the previous one, so lengths 3000 and 2000 give [0,
            // 3000] and [3000, 5000]. The length is cast to int before it is added.
            long end = timeOffset + (int) TimelineMath.measureLength(0, clip);

            FrameItem key = clip.chromaKey;
            if (key != null) {
                String path;
                if (layout == -1) {
                    path = key.portraitFilePath;
                } else if (layout == 1) {
                    path = key.landscapeFilePath;
                } else {
                    path = key.squareFilePath;
                }

                TimelineEffect effect = new TimelineEffect<>();
                effect.enabled = true;
                effect.anchorX = 0.5f;
                effect.anchorY = 0.5f;
                effect.scale = 1.0f;
                // Output width over height, so 1080 by 1920 gives 0.5625.
                effect.aspectRatio = size.getWidth() * 1.0f / size.getHeight();
                effect.timeRange = new Pair<>(start * 1000L, end * 1000L);
                effect.data = path;
                filled.add(effect);
            }
            // The offset advances for every clip, including those without a chromaKey, so later
            // frames stay aligned with their own clips.
            timeOffset = end;
        }
    }

    private static boolean hasAspectEffect(Timeline timeline) {
        return timeline.hasUnflippedClip();
    }

    private static void addAspectEffect(Timeline timeline, Size size,
                                        List<TimelineEffect> filled) {
        if (hasAspectEffect(timeline)) {
            // Size is non-null here because buildRenderSpec returns before buildEffects when it is
            // null.
            float aspect = (float) size.getWidth() / size.getHeight();
            filled.add(new WatermarkBitmap(aspect));
        }
    }

    private static long getTimeOffset(Timeline timeline) {
        // Always zero, so every start and end above is used as given.
        return 0L;
    }

    // Scales the timeline frame to cover the main clip; the short side is capped at 1080 when needed.
    private static Size computeOutputSize(Timeline timeline) {
        Dimension timelineVideoSize = ProjectUtils.getTimelineVideoSize(timeline, null);
        MediaClip mainClip = timeline.getMainClip();

        if (mainClip == null) {
            return null;
        }
        Dimension mainClipMaxSize = ProjectUtils.getClipMaxSize(mainClip, null);

        // A main clip whose width or height is not positive yields no size, even though its max
        // size was already fetched.
        if (mainClip.getWidth() <= 0 || mainClip.getHeight() <= 0) {
            return null;
        }
        // Without a usable timeline frame, the main clip's max size is used unchanged and no 1080
        // cap applies.
        if (timelineVideoSize.getWidth() <= 0 || timelineVideoSize.getHeight() <= 0) {
            return new Size(mainClipMaxSize.getWidth(), mainClipMaxSize.getHeight());
        }

        float scale0 = mainClipMaxSize.getWidth() * 1.0f / timelineVideoSize.getWidth();
        float scale1 = mainClipMaxSize.getHeight() * 1.0f / timelineVideoSize.getHeight();


        // The larger factor scales the timeline frame until it covers the clip's max size on both
        // axes while keeping the frame's shape. For example, a timeline of 1000 by 2000 and a clip
        // of 2000 by 1000 give factors 2 and 0.5, so the target is 2000 by 4000.
        float maxScale = Math.max(scale0, scale1);
        int targetWidth = (int) Math.ceil(timelineVideoSize.getWidth() * maxScale);
        int targetHeight = (int) Math.ceil(timelineVideoSize.getHeight() * maxScale);

        // In that example the orientations differ, so the limit is 1080. The short side, 2000,
        // exceeds it and the ratio is 0.5, so the result becomes 1080 by 2160. Integer.MAX_VALUE
        // leaves the size unchanged.
        int sizeLimit = needsSizeLimit(mainClip, mainClipMaxSize, timelineVideoSize) ? 1080 : Integer.MAX_VALUE;
        if (Math.min(targetWidth, targetHeight) > sizeLimit) {
            float ratio = (float) targetWidth / targetHeight;
            if (targetWidth > targetHeight) {
                // The long side is derived from the ratio and truncated by the int cast.
                targetWidth = (int) (sizeLimit * ratio);
                targetHeight = sizeLimit;
            } else {
                targetHeight = (int) (sizeLimit / ratio);
                targetWidth = sizeLimit;
            }
        }
        return new Size(targetWidth, targetHeight);
    }

    private static boolean needsSizeLimit(MediaClip mainClip, Dimension mainClipMaxSize, Dimension timelineVideoSize) {
        // An image main clip is always capped.
        if (mainClip.isImage()) {
            return true;
        }

        // For video, the cap applies only when the clip and the timeline frame differ in
        // orientation; a square counts as portrait on both sides.
        boolean needsSizeLimit = mainClipMaxSize.getWidth() <= mainClipMaxSize.getHeight()
                ^ (timelineVideoSize.getWidth() <= timelineVideoSize.getHeight());
        return needsSizeLimit;
    }
}
