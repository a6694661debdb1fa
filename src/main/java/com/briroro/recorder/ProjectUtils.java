package com.briroro.recorder;

import android.graphics.RectF;

/**
 * Sizes of an edit project: a clip as shown (turned and cropped) and the canvas, which follows
 * the main clip (canvas type -1), a fixed ratio (-11 is 1:1, -169 is 16:9, -916 is 9:16), or a
 * background clip. The render argument (the preview's MergeRender, or null) doesn't change the sizes.
 */
public class ProjectUtils {

    /** The clip's size after its rotation and crop. */
    public static Dimension getClipMaxSize(MediaClip clip, Object render) {
        int width = clip.getWidth();
        int height = clip.getHeight();
        if (clip.filter != null && clip.filter.rotation % 180 != 0) {
            int swap = width;
            width = height;
            height = swap;
        }
        RectF crop = clip.transform != null ? clip.transform.cropRect : null;
        if (crop != null && !crop.isEmpty()) {
            // The crop rect is relative to the turned picture.
            width = Math.round(width * crop.width());
            height = Math.round(height * crop.height());
        }
        return new Dimension(width, height);
    }

    public static Dimension getDimension(MediaClip clip, Object render) {
        return getClipMaxSize(clip, render);
    }

    /** The canvas size; 0 x 0 for an empty project that follows its main clip. */
    public static Dimension getDimension(Timeline timeline, Object render) {
        MediaClip main = timeline.getMainClip();
        Dimension base = main != null ? getClipMaxSize(main, render) : new Dimension(0, 0);
        CanvasSelection selection = timeline.getSelection();
        long type = selection.getCanvasType();
        if (type == -1) {
            return base;
        }
        if (selection.getBackground() != null) {
            return getClipMaxSize(selection.getBackground(), render);
        }
        int shortSide = Math.min(base.getWidth(), base.getHeight());
        if (shortSide <= 0) {
            shortSide = 1080;
        }
        int longSide = Math.round(shortSide * 16f / 9f);
        if (type == -169) {
            return new Dimension(longSide, shortSide);
        } else if (type == -916) {
            return new Dimension(shortSide, longSide);
        }
        return new Dimension(shortSide, shortSide);
    }

    public static Dimension getOutputSize(Timeline timeline, Object render) {
        return getDimension(timeline, render);
    }

    public static Dimension getTimelineVideoSize(Timeline timeline, Object render) {
        return getDimension(timeline, render);
    }

    /** -1 for a portrait canvas, 1 for a landscape one, 0 for a square. */
    public static int getFrameType(Timeline timeline) {
        Dimension size = getDimension(timeline, null);
        return Integer.signum(size.getWidth() - size.getHeight());
    }

    public static int getOrientation(Timeline timeline) {
        return getFrameType(timeline);
    }
}
