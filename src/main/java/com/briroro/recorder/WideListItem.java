package com.briroro.recorder;

/**
 * Always spans two columns.
 */
public class WideListItem extends LiveSettingItem{
    private boolean highlighted;
    private boolean pinned2;

    public WideListItem(int type) {
        super(type, 2);
    }

    /**
     * Returns LiveSettingItem, so a chain continuing after this call cannot reach setHighlighted again.
     */
    public LiveSettingItem setHighlighted(boolean hl) {
        highlighted = hl;
        return this;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    /**
     * Reads a separate field, so the base class's pinned value is ignored for wide items.
     */
    @Override
    public boolean isPinned() {
        return pinned2;
    }

    @Override
    public LiveSettingItem setPinned(boolean pinned) {
        this.pinned2 = pinned;
        return this;
    }
}
