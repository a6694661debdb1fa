package com.briroro.recorder;

import java.util.Iterator;
import java.util.TreeSet;

/**
 * Keeps the editor's project consistent after its clips change: the timed pieces (captions,
 * pictures, music) within the new length, their track rows packed, and the canvas on a clip that
 * still exists.
 */
public class ProjectSaver {

    /** Drops the pieces that start at or after the end and cuts the others at it. */
    public static void refreshTimes(Timeline timeline) {
        long total = 0;
        for (MediaClip clip : timeline.clips) {
            total += TimelineMath.measureLength(0, clip);
        }
        for (Iterator<CaptionInfo> it = timeline.audioClips.iterator(); it.hasNext(); ) {
            CaptionInfo info = it.next();
            if (info.startTime >= total) {
                it.remove();
            } else {
                info.endTime = Math.min(info.endTime, total);
            }
        }
        for (Iterator<PictureInfo> it = timeline.overlays.iterator(); it.hasNext(); ) {
            PictureInfo info = it.next();
            if (info.startTime >= total) {
                it.remove();
            } else {
                info.endTime = Math.min(info.endTime, total);
            }
        }
        for (Iterator<BgmInfo> it = timeline.titles.iterator(); it.hasNext(); ) {
            BgmInfo info = it.next();
            if (info.positionLeft >= total) {
                it.remove();
            } else {
                info.positionRight = Math.min(info.positionRight, total);
            }
        }
    }

    /** Renumbers each kind's track rows in order (0, 1, ...), so no row is left empty. */
    public static void refreshTracks(Timeline timeline) {
        TreeSet<Integer> rows = new TreeSet<>();
        for (CaptionInfo info : timeline.audioClips) {
            rows.add(info.trackIndex);
        }
        for (CaptionInfo info : timeline.audioClips) {
            info.trackIndex = rows.headSet(info.trackIndex).size();
        }
        rows.clear();
        for (PictureInfo info : timeline.overlays) {
            rows.add(info.trackIndex);
        }
        for (PictureInfo info : timeline.overlays) {
            info.trackIndex = rows.headSet(info.trackIndex).size();
        }
        rows.clear();
        for (BgmInfo info : timeline.titles) {
            rows.add(info.trackIndex);
        }
        for (BgmInfo info : timeline.titles) {
            info.trackIndex = rows.headSet(info.trackIndex).size();
        }
    }

    /**
     * A canvas on a clip that is gone falls back to the main clip; a canvas on a clip that is
     * still there takes that clip's current state (its crop and rotation).
     */
    public static void refreshCanvas(Timeline timeline) {
        CanvasSelection selection = timeline.getSelection();
        if (selection.getBackground() == null) {
            return;
        }
        MediaClip clip = timeline.findClipById(selection.getCanvasType());
        if (clip == null) {
            timeline.selectFirstClip();
        } else {
            selection.setBackground(clip.copy());
        }
    }
}
