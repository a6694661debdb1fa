package com.briroro.recorder;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One video of the local videos list, read from a media table row (MetadataReader): its file,
 * metadata, category (1 recorded, 2 made by the editor or compressor), selection and repair state.
 */
public class PickerItem implements Parcelable {
    private String path;
    private String fileName;
    private String title;
    private long size;
    private long duration;
    private long lastModified;
    private int category;
    private boolean selected;
    private int repairStatus;
    private int repairProgress;
    private transient MediaFile mediaInfo;

    public PickerItem() {
    }

    PickerItem(String path, String fileName, String title, long size, long duration, long lastModified,
               int category, MediaFile mediaInfo) {
        this.path = path;
        this.fileName = fileName;
        this.title = title;
        this.size = size;
        this.duration = duration;
        this.lastModified = lastModified;
        this.category = category;
        this.mediaInfo = mediaInfo;
    }

    protected PickerItem(Parcel in) {
        path = in.readString();
        fileName = in.readString();
        title = in.readString();
        size = in.readLong();
        duration = in.readLong();
        lastModified = in.readLong();
        category = in.readInt();
    }

    public static final Creator<PickerItem> CREATOR = new Creator<PickerItem>() {
        @Override
        public PickerItem createFromParcel(Parcel in) {
            return new PickerItem(in);
        }

        @Override
        public PickerItem[] newArray(int size) {
            return new PickerItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(fileName);
        dest.writeString(title);
        dest.writeLong(size);
        dest.writeLong(duration);
        dest.writeLong(lastModified);
        dest.writeInt(category);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public ArrayList<String> getPaths() {
        ArrayList<String> paths = new ArrayList<>();
        paths.add(path);
        return paths;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return title;
    }

    public long getSize() {
        return size;
    }

    public long getDuration() {
        return duration;
    }

    public long getLastModified() {
        return lastModified;
    }

    public int getCategory() {
        return category;
    }

    public MediaFile getMediaInfo() {
        return mediaInfo;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int getRepairStatus() {
        return repairStatus;
    }

    public void setRepairStatus(int repairStatus) {
        this.repairStatus = repairStatus;
    }

    public int getRepairProgress() {
        return repairProgress;
    }

    public void setRepairProgress(int repairProgress) {
        this.repairProgress = repairProgress;
    }

    /** A video whose duration can't be read has no index and needs repair. */
    public boolean needsRepair() {
        return duration <= 0;
    }

    /** Renaming is offered while no repair runs on the video. */
    public boolean isRenameEnabled() {
        return repairStatus == 0;
    }
}
