package com.briroro.recorder;

import android.os.Parcel;

/** An image chosen in the media picker (data type 2), handed back in SELECTED_MEDIAS. */
public class ImageItem extends MediaInfo {

    public ImageItem() {
        setMediaType(MediaType.IMAGE);
    }

    protected ImageItem(Parcel in) {
        super(in);
    }

    public static final Creator<ImageItem> CREATOR = new Creator<ImageItem>() {
        @Override
        public ImageItem createFromParcel(Parcel in) {
            return new ImageItem(in);
        }

        @Override
        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };
}
