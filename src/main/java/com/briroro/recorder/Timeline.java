/*
 * Whole project state: the ordered clip list, three more lists of caption, picture and bgm items,
 * one settings object and the canvas selection. copy and copyFrom build deep copies, giving an
 * independent snapshot that equals can compare field by field. updateClip writes an edited
 * MediaClip copy back onto the stored clip with the same id. Clip ids come from a static counter,
 * and the query methods scan the clips in list order.
 */
package com.briroro.recorder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Timeline {
    /**
     * Shared by every Timeline in the process and starts at 0.
     */
    private static long nextClipId;

    public List<MediaClip> clips = new ArrayList<MediaClip>();
    public List<CaptionInfo> audioClips = new ArrayList<CaptionInfo>();
    public List<PictureInfo> overlays = new ArrayList<PictureInfo>();
    public List<BgmInfo> titles = new ArrayList<BgmInfo>();
    public WaterMarkInfo settings = new WaterMarkInfo();
    private CanvasSelection selection = new CanvasSelection();

    public CanvasSelection getSelection() {
        return selection;
    }

    /**
     * Selects the clip chosen by getMainClip, which may not be the first in the list and may be
     * null when there are no video or image clips.
     */
    public void selectFirstClip() {
        selection.setBackground(getMainClip());
    }

    /**
     * Post-increment: the first call returns 0, the next 1, and so on.
     */
    public static long nextClipId() {
        long nextClipId = Timeline.nextClipId++;
        return nextClipId;
    }

    public Timeline copy() {
        Timeline timeline = new Timeline();
        timeline.copyFrom(this);
        return timeline;
    }

    public boolean equals(Object other) {
        if (!(other instanceof Timeline))
            return false;
        Timeline timeline = (Timeline) other;
        return ListUtils.isEqual(this.clips, timeline.clips) && ListUtils.isEqual(this.audioClips, timeline.audioClips) && ListUtils.isEqual(this.overlays, timeline.overlays) && ListUtils.isEqual(this.titles, timeline.titles) && ListUtils.isEqual(this.settings, timeline.settings) && ListUtils.isEqual(this.selection, timeline.selection);
    }

    /**
     * Null or self input is ignored. Each list is cleared and refilled with fresh copies, so
     * nothing is shared with other afterwards.
     */
    public void copyFrom(Timeline other) {
        if (other == null)
            return;
        if (other == this)
            return;
        this.clips.clear();
        Iterator<MediaClip> iterator = other.clips.iterator();
        while (iterator.hasNext())
            this.clips.add(iterator.next().copy());
        this.audioClips.clear();
        for (CaptionInfo captionInfo : other.audioClips) {
            CaptionInfo copy = new CaptionInfo();
            copy.copyFrom(captionInfo);
            this.audioClips.add(copy);
        }
        this.overlays.clear();
        for (PictureInfo pictureInfo : other.overlays) {
            PictureInfo copy = new PictureInfo();
            copy.copyFrom(pictureInfo);
            this.overlays.add(copy);
        }
        this.titles.clear();
        for (BgmInfo bgmInfo : other.titles) {
            BgmInfo copy = new BgmInfo();
            copy.copyFrom(bgmInfo);
            this.titles.add(copy);
        }
        if (other.settings != null) {
            if (this.settings == null)
                this.settings = new WaterMarkInfo();
            this.settings.copyFrom(other.settings);
        } else {
            this.settings = null;
        }
        // selection is created with the object and never reassigned, so it is copied in place.
        this.selection.copyFrom(other.selection);
    }

    /**
     * Copies selected onto the first stored clip with the same clipId. If no clip matches, the
     * timeline is unchanged.
     */
    public void updateClip(MediaClip selected) {

        Iterator<MediaClip> iterator = clips.iterator();
        while (iterator.hasNext()) {
            MediaClip iteratorClip = iterator.next();

            if (iteratorClip.clipId == selected.clipId) {
                iteratorClip.copyFrom(selected);
                break;
            }
        }
    }

    // intro clips set bit 0x10, outro clips set bit 1
    public int getTransitionFlags() {
        // Example: intro, video, outro gives 0x10 | 1 = 0x11. The continue keeps an intro clip
        // from also being tested as an outro.
        int i = 0;
        for (MediaClip mediaClip : this.clips) {
            if (mediaClip.isIntro()) {
                i |= 0x10;
                continue;
            }
            if (mediaClip.isOutro())
                i |= 1;
        }
        return i;
    }

    /**
     * Picks the longest video clip, or the longest image clip when there is no video. Intro and
     * outro clips are skipped, and other media types are ignored.
     */
    public MediaClip getMainClip() {

        MediaClip mainVideo = null;
        MediaClip mainImage = null;
        long videoMaxLength = -1;

        long imageMaxLength = -1;

        for (MediaClip clip : clips) {
            if (clip.isIntroOrOutro()) {
                continue;
            }

            long length = TimelineMath.measureLength(0, clip);

            if (clip.isVideo()) {
                // The strict comparison keeps the earlier clip when two lengths tie.
                if (length > videoMaxLength) {
                    mainVideo = clip;
                    videoMaxLength = length;
                }
            } else if (clip.isImage()) {
                    if (length > imageMaxLength) {
                        mainImage = clip;
                        imageMaxLength = length;
                    }
            }
        }

        if (mainVideo == null) {
            return mainImage;
        } else {
            return mainVideo;
        }
    }

    /**
     * Returns false whenever settings.userClose is set. Otherwise it returns true as soon as any
     * clip is not flipped, and false for an empty clip list.
     */
    public boolean hasUnflippedClip() {

        if (settings.userClose) {
            return false;
        }

        boolean hasUnflipped = false;

        for (MediaClip clip : this.clips) {
            if (clip.isFlipped() == false) {
                hasUnflipped = true;
                break;
            }
        }

        return hasUnflipped;

    }

    /**
     * Linear scan returning the first clip with this id, or null when none matches.
     */
    public MediaClip findClipById(long clipId) {

        MediaClip mediaClip = null;

        for (MediaClip clip : clips) {

            if (clip.getClipId() == clipId) {
                mediaClip = clip;
                break;
            }
        }

        return mediaClip;
    }
}
