/*
 * Editable state of one clip: source path and media type, size, trim range, speed, flags, a list
 * of speed segments, a private list of mosaic segments and six optional attachments. copy and
 * copyFrom make deep copies, so an edited copy can be written back (as Timeline.updateClip does)
 * without sharing lists or nested objects with the original. Sorting looks only at order. The
 * mediaType string decides whether the clip counts as image, video, intro or outro.
 */
package com.briroro.recorder;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Raw Comparable: compareTo casts its argument, so comparing with anything other than a MediaClip
 * throws ClassCastException.
 */
public class MediaClip implements Comparable {
    public long clipId;
    public int order = 0;
    public String mediaType;
    public String path;
    public int width;
    public int height;
    private long timelinePosition;
    /**
     * This instance is never replaced; copyFrom and setRange update it in place.
     */
    public TrimRange range = new TrimRange();
    public float speed = 1.0F;

    private boolean muted;
    private boolean flipped;
    private boolean selected = false;

    public List<SpeedSegment> effects = new ArrayList<SpeedSegment>();
    private List<MosaicSegment> keyframes = new ArrayList();
    public CropInfo transform;
    public RotationInfo filter;
    public BackgroundImageInfo animation;
    public IntroOutroInfo mask;
    public FrameItem chromaKey;
    public FilterInfo textOverlay;

    public int compareTo(Object other) {
        return compareOrder((MediaClip) other);
    }

    public MediaClip copy() {
        MediaClip mediaClip = new MediaClip();
        mediaClip.copyFrom(this);
        return mediaClip;
    }

    /**
     * Copying from null or from itself does nothing. Otherwise every field is overwritten, and the
     * existing nested objects here are reused where possible.
     */
    public void copyFrom(MediaClip other) {
        if (other == null || this == other)
            return;
        this.clipId = other.clipId;
        this.order = other.order;
        this.mediaType = other.mediaType;
        this.path = other.path;
        this.width = other.width;
        this.height = other.height;
        this.timelinePosition = other.timelinePosition;
        this.range.copyFrom(other.range);
        this.speed = other.speed;
        this.muted = other.muted;
        this.flipped = other.flipped;
        this.selected = other.selected;
        // Each list is cleared and refilled with new element copies. For example, two speed
        // segments in other give exactly two new SpeedSegment objects here, whatever this list
        // held before.
        this.effects.clear();
        for (SpeedSegment speedSegment : other.effects) {
            SpeedSegment effect = new SpeedSegment();
            effect.copyFrom(speedSegment);
            this.effects.add(effect);
        }
        this.keyframes.clear();
        for (MosaicSegment mosaicSegment : other.keyframes) {
            MosaicSegment keyframe = new MosaicSegment();
            keyframe.copyFrom(mosaicSegment);
            this.keyframes.add(keyframe);
        }
        // Each optional attachment follows the same rule: null in other makes it null here;
        // otherwise an instance is created if missing and then filled via copyFrom.
        if (other.transform != null) {
            if (this.transform == null)
                this.transform = new CropInfo();
            this.transform.copyFrom(other.transform);
        } else {
            this.transform = null;
        }
        if (other.filter != null) {
            if (this.filter == null)
                this.filter = new RotationInfo();
            this.filter.copyFrom(other.filter);
        } else {
            this.filter = null;
        }
        if (other.animation != null) {
            if (this.animation == null)
                this.animation = new BackgroundImageInfo();
            this.animation.copyFrom(other.animation);
        } else {
            this.animation = null;
        }
        if (other.mask != null) {
            if (this.mask == null)
                this.mask = new IntroOutroInfo();
            this.mask.copyFrom(other.mask);
        } else {
            this.mask = null;
        }
        if (other.chromaKey == null) {
            this.chromaKey = null;
        } else {
            if (this.chromaKey == null)
                this.chromaKey = new FrameItem();
            this.chromaKey.copyFrom(other.chromaKey);
        }
        if (other.textOverlay != null) {
            if (this.textOverlay == null)
                this.textOverlay = new FilterInfo();
            this.textOverlay.copyFrom(other.textOverlay);
        } else {
            this.textOverlay = null;
        }
    }

    /**
     * Value comparison field by field. The float speed, the trim range, the lists and the nested
     * attachments go through ListUtils.isEqual.
     */
    public boolean equals(Object other) {
        if (!(other instanceof MediaClip))
            return false;
        MediaClip mediaClip = (MediaClip) other;
        return (this.clipId == mediaClip.clipId && TextUtils.equals(this.mediaType, mediaClip.mediaType)) && TextUtils.equals(this.path, mediaClip.path) && this.width == mediaClip.width && this.height == mediaClip.height && this.timelinePosition == mediaClip.timelinePosition && this.flipped == mediaClip.flipped && this.selected == mediaClip.selected && ListUtils.isEqual(this.speed, mediaClip.speed) && ListUtils.isEqual(this.range, mediaClip.range) && ListUtils.isEqual(this.effects, mediaClip.effects) && ListUtils.isEqual(this.keyframes, mediaClip.keyframes) && ListUtils.isEqual(this.transform, mediaClip.transform) && ListUtils.isEqual(this.animation, mediaClip.animation) && ListUtils.isEqual(this.filter, mediaClip.filter) && ListUtils.isEqual(this.mask, mediaClip.mask) && ListUtils.isEqual(this.chromaKey, mediaClip.chromaKey) && ListUtils.isEqual(this.textOverlay, mediaClip.textOverlay);
    }

    /**
     * The difference is clamped to -1, 0 or 1. For example, order 7 against 3 gives 4 and returns
     * 1, and equal orders return 0.
     */
    public int compareOrder(MediaClip other) {
        return Math.max(Math.min(this.order - other.order, 1), -1);
    }

    public boolean isImage() {
        return "image".equals(this.mediaType);
    }

    public boolean isVideo() {
        return "video".equals(this.mediaType);
    }

    public long getClipId() {
        return clipId;
    }

    public void setClipId(long clipId) {
        this.clipId = clipId;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getTimelinePosition() {
        return timelinePosition;
    }

    public void setTimelinePosition(long timelinePosition) {
        this.timelinePosition = timelinePosition;
    }

    /**
     * Writes into the shared range object rather than replacing it.
     */
    public void setRange(long start, long end) {
        this.range.start = start;
        this.range.end = end;
    }

    /**
     * Intro and outro clips are excluded from Timeline.getMainClip.
     */
    public boolean isIntroOrOutro() {
        return isIntro() || isOutro();
    }

    public boolean isIntro() {
        return TextUtils.equals("intro", mediaType);
    }
    public boolean isOutro() {
        return TextUtils.equals("outro", mediaType);
    }
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public boolean isFlipped() {
        return flipped;
    }

    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Recreates the list if it has become null, so callers always get a list they can add to.
     */
    public List<MosaicSegment> getKeyframes() {

        if (keyframes == null) {
            keyframes = new ArrayList<>();
        }

        return keyframes;
    }
}
