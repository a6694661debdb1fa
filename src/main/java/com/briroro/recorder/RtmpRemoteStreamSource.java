package com.briroro.recorder;

public class RtmpRemoteStreamSource extends ViewerPollTask{


    /**
     * The settings argument is not stored, and getFormattedCount returns null.
     */
    public RtmpRemoteStreamSource(RtmpServerSettings rtmpServerSettings) {

    }

    @Override
    public String getFormattedCount() {
        return null;
    }
}
