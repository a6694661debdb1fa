package com.briroro.recorder;

import android.os.Parcel;

/** An image chosen in the media picker (data type 2), handed back in SELECTED_MEDIAS. */
public class MediaItem2 extends MediaInfo {

    public MediaItem2() {
        setMediaType(MediaType.IMAGE);
    }

    protected MediaItem2(Parcel in) {
        super(in);
    }

    public static final Creator<MediaItem2> CREATOR = new Creator<MediaItem2>() {
        @Override
        public MediaItem2 createFromParcel(Parcel in) {
            return new MediaItem2(in);
        }

        @Override
        public MediaItem2[] newArray(int size) {
            return new MediaItem2[size];
        }
    };
}
