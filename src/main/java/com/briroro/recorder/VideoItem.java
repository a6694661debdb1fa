package com.briroro.recorder;

import android.os.Parcel;

/** A video chosen in the media picker (data type 0), handed back in SELECTED_MEDIAS. */
public class VideoItem extends MediaInfo {

    public VideoItem() {
        setMediaType(MediaType.VIDEO);
    }

    protected VideoItem(Parcel in) {
        super(in);
    }

    public static final Creator<VideoItem> CREATOR = new Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in);
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };
}
