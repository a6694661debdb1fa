package com.briroro.recorder;

import java.util.Iterator;

/**
 * Brings a project's derived values in line after its clips were edited: the clips' order, the
 * music, caption and picture tracks against the new length, and the canvas choice.
 */
public class ProjectSaver {

    /** Numbers the clips in list order, which their sort order follows. */
    public static void refreshTimes(Timeline timeline) {
        for (int i = 0; i < timeline.clips.size(); i++) {
            timeline.clips.get(i).order = i;
        }
    }

    /**
     * Items that start at or after the end of the video are dropped; the others end no later
     * than it.
     */
    public static void refreshTracks(Timeline timeline) {
        long length = 0;
        for (MediaClip clip : timeline.clips) {
            length += TimelineMath.measureLength(0, clip);
        }
        for (Iterator<BgmInfo> it = timeline.titles.iterator(); it.hasNext(); ) {
            BgmInfo item = it.next();
            if (item.positionLeft >= length) {
                it.remove();
            } else {
                item.positionRight = Math.min(item.positionRight, length);
            }
        }
        for (Iterator<CaptionInfo> it = timeline.audioClips.iterator(); it.hasNext(); ) {
            CaptionInfo item = it.next();
            if (item.startTime >= length) {
                it.remove();
            } else {
                item.endTime = Math.min(item.endTime, length);
            }
        }
        for (Iterator<PictureInfo> it = timeline.overlays.iterator(); it.hasNext(); ) {
            PictureInfo item = it.next();
            if (item.startTime >= length) {
                it.remove();
            } else {
                item.endTime = Math.min(item.endTime, length);
            }
        }
    }

    /** A canvas that follows a clip no longer in the project follows the main clip again. */
    public static void refreshCanvas(Timeline timeline) {
        CanvasSelection selection = timeline.getSelection();
        MediaClip background = selection.getBackground();
        if (background == null) {
            return;
        }
        MediaClip current = timeline.findClipById(background.getClipId());
        if (current == null) {
            selection.setCanvasType(-1);
        } else {
            selection.updateIfSameCanvas(current);
        }
    }
}
