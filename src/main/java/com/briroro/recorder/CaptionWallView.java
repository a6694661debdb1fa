package com.briroro.recorder;

import android.content.Context;

import java.util.List;

/**
 * The wall that shows the captions over the video.
 */
public class CaptionWallView extends DecorWallView<CaptionItem> {
    public CaptionWallView(Context context) {
        super(context);
    }

    public void setCloseIcon(int normal, int pressed) {
        setHandle(0, normal, pressed);
    }

    public void setEditIcon(int normal, int pressed) {
        setHandle(1, normal, pressed);
    }

    public void setScaleIcon(int normal, int pressed) {
        setHandle(2, normal, pressed);
    }

    public int getWallWidth() {
        return getWidth();
    }

    public int getWallHeight() {
        return getHeight();
    }

    /** Empties the wall: its owner then adds each caption of the timeline again. */
    public void commitChanges() {
        clearItems();
    }

    public CaptionItem getItemById(long id) {
        return findItemById(id);
    }

    public void removeItemById(long id) {
        removeItem(id);
    }

    /**
     * The captions at the track's cursor, as the picture tool hands its wall the pictures at the
     * cursor (setItemOrder): they come first in the wall's order, and none leaves the wall.
     */
    public void removeItems(List<Long> ids) {
        setItemOrder(ids);
    }

    /**
     * selected highlights the item (shown while the wall follows playback); otherwise it is no longer
     * highlighted and becomes the focused one.
     */
    public void setItemSelected(long id, boolean selected) {
        CaptionItem item = findItemById(id);
        if (item == null) {
            return;
        }
        setItemHighlighted(id, selected);
        if (!selected) {
            setFocusedItem(item);
        }
    }
}
