/*
 * Data holder for one picked image or video, filled from a media store row and passed between
 * screens as a Parcelable. The integer fields type and sourceType carry numeric codes assigned by
 * the query classes. isImage and isVideo decide the kind from the MIME string alone, and
 * writeToParcel and the Parcel constructor are two halves of one format.
 */
package com.briroro.recorder;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class MediaItem implements Parcelable {
    private long id;
    private String path;
    private String title;
    private long size;
    private long dateAdded;
    private String mimeType;
    private String bucket;

    /**
     * Set from the bundle_type argument of the query that produced the item.
     */
    private int type;
    private int width;
    private int height;
    private long duration;
    /**
     * Numeric code that the query classes derive from the parent folder name.
     */
    private int sourceType;
    /**
     * Neither query class sets it, so parsed items carry 0 unless a caller sets it.
     */
    private int orientation;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public boolean isImage() {
        // Case-insensitive substring test, so "IMAGE/PNG" and "image/jpeg" both count. A null or
        // empty type is neither image nor video.
        return !TextUtils.isEmpty(mimeType)
                && mimeType.toLowerCase().contains("image");
    }

    public boolean isVideo() {
        return !TextUtils.isEmpty(mimeType)
                && mimeType.toLowerCase().contains("video");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that the Parcel constructor reads back one for one.
        // Adding, removing or reordering a field here without the same change there corrupts every
        // field after it.
        dest.writeLong(this.id);
        dest.writeString(this.path);
        dest.writeString(this.title);
        dest.writeLong(this.size);
        dest.writeLong(this.dateAdded);
        dest.writeString(this.mimeType);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeLong(this.duration);
        dest.writeInt(this.type);
        dest.writeString(this.bucket);
        dest.writeInt(this.orientation);
        dest.writeInt(this.sourceType);
    }

    /**
     * Empty item for the query classes to fill through setters.
     */
    public MediaItem() {
    }

    protected MediaItem(Parcel in) {
        this.id = in.readLong();
        this.path = in.readString();
        this.title = in.readString();
        this.size = in.readLong();
        this.dateAdded = in.readLong();
        this.mimeType = in.readString();
        this.width = in.readInt();
        this.height = in.readInt();
        this.duration = in.readLong();
        this.type = in.readInt();
        this.bucket = in.readString();
        this.orientation = in.readInt();
        this.sourceType = in.readInt();
    }

    /**
     * Required by the Parcelable contract; Android looks up this exact static field name to
     * rebuild items from a Parcel.
     */
    public static final Parcelable.Creator<MediaItem> CREATOR = new Parcelable.Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel source) {
            return new MediaItem(source);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };
}
