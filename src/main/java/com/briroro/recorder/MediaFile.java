package com.briroro.recorder;

/**
 * One row of the app's media table (MediaFileTable): a video or picture the app made, with its size
 * (for videos the duration in ms, as MediaFileUtils stores it), its time in seconds and whether
 * it was shown while recording.
 */
public class MediaFile {
    private String path;
    private long size;
    private long time;
    private boolean visible;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
