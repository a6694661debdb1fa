/*
 * Records the canvas chosen for a timeline as one long value. The values -1, -11, -169 and -916
 * stand alone, while a background clip sets the value to that clip's id. Setting one of those four
 * values drops the background, and setting a background rewrites the value, so the two stay in
 * step. copy and copyFrom duplicate the clip and the changed flag, and equals compares only the
 * value.
 */
package com.briroro.recorder;

public class CanvasSelection {
    private long canvasType = -1;
    private MediaClip background;
    private boolean changed;

    public long getCanvasType() {
        return canvasType;
    }

    public void setCanvasType(long canvasType) {
        this.canvasType = canvasType;
        // Any other value leaves the background as it is, so a value that is a clip id keeps its
        // clip.
        if (canvasType == -1 || canvasType == -11 || canvasType == -169 || canvasType == -916) {
            background = null;
        }
    }

    public MediaClip getBackground() {
        return background;
    }

    public void setBackground(MediaClip background) {
        this.background = background;
        if (background != null) {
            // For example, a clip with id 7 sets the type to 7, and a null clip resets it to -1.
            canvasType = background.getClipId();
        } else {
            canvasType = -1;
        }
    }

    public boolean isChanged() {
        return changed;
    }

    public void markChanged() {
        changed = true;
    }

    public void updateIfSameCanvas(MediaClip background) {
        // Refreshes the stored clip only when a background is already set and the incoming clip's
        // id is the current canvas type.
        if (background != null && getBackground() != null && background.getClipId() == getCanvasType()) {
            setBackground(background.copy());
        }
    }

    public void copyFrom(CanvasSelection canvasInfo) {
        if (canvasInfo == null) {
            return;
        }
        // The background is copied first, because setBackground also sets the matching type.
        if (canvasInfo.getBackground() != null) {
            setBackground(canvasInfo.getBackground().copy());
        } else {
            setCanvasType(canvasInfo.getCanvasType());
        }
        changed = canvasInfo.changed;
    }

    public CanvasSelection copy() {
        CanvasSelection canvasInfo = new CanvasSelection();
        if (getBackground() != null) {
            canvasInfo.setBackground(getBackground().copy());
        } else {
            canvasInfo.setCanvasType(getCanvasType());
        }
        canvasInfo.changed = changed;
        return canvasInfo;

    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CanvasSelection)) {
            return false;
        }
        // The background clip and the changed flag are ignored, so two selections with the same
        // value are equal.
        return this.canvasType == ((CanvasSelection) obj).getCanvasType();
    }
}
