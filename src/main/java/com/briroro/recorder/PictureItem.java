package com.briroro.recorder;

import android.text.TextUtils;

/**
 * One picture of the pictures tab: its file, kind, time and selection. Two items are equal when
 * they name the same path.
 */
public class PictureItem {

    /** The tab's filters; ALL is never an item's own type. */
    public enum PictureType {
        ALL, ORIGIN, EDIT, GIF
    }

    private String path;
    private PictureType type = PictureType.ORIGIN;
    private long lastModified;
    private boolean selected;

    public PictureItem() {
    }

    public PictureItem(String path, PictureType type, long lastModified) {
        this.path = path;
        this.type = type;
        this.lastModified = lastModified;
    }

    public String getPath() {
        return path;
    }

    public PictureType getType() {
        return type;
    }

    public long getLastModified() {
        return lastModified;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PictureItem && TextUtils.equals(path, ((PictureItem) o).path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
