package com.briroro.recorder;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A media item of the pickers (video, audio or image): its file, name, size, dimensions, duration
 * and selection. The pickers hand their selection on as VideoItem or ImageItem parcels.
 */
public class MediaInfo implements Parcelable {

    /** typeId follows the pickers' data types: 0 video, 1 audio, 2 image. */
    public enum MediaType {
        VIDEO(0), AUDIO(1), IMAGE(2);

        public final int typeId;

        MediaType(int typeId) {
            this.typeId = typeId;
        }
    }

    private long id;
    private String path;
    private String displayName;
    private long size;
    private int width;
    private int height;
    private long duration;
    private long dateAdded;
    private MediaType mediaType = MediaType.IMAGE;
    private boolean selected;

    public MediaInfo() {
    }

    protected MediaInfo(Parcel in) {
        id = in.readLong();
        path = in.readString();
        displayName = in.readString();
        size = in.readLong();
        width = in.readInt();
        height = in.readInt();
        duration = in.readLong();
        dateAdded = in.readLong();
        mediaType = MediaType.values()[in.readInt()];
        selected = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(path);
        dest.writeString(displayName);
        dest.writeLong(size);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(duration);
        dest.writeLong(dateAdded);
        dest.writeInt(mediaType.ordinal());
        dest.writeInt(selected ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaInfo> CREATOR = new Creator<MediaInfo>() {
        @Override
        public MediaInfo createFromParcel(Parcel in) {
            return new MediaInfo(in);
        }

        @Override
        public MediaInfo[] newArray(int size) {
            return new MediaInfo[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public String getFilePath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setDimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
