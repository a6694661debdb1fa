package com.briroro.recorder;

public class RtmpRemoteStreamSource extends ViewerPollTask{


    /**
     * The settings argument is not stored, and getPlatformName returns null.
     */
    public RtmpRemoteStreamSource(RtmpServerSettings rtmpServerSettings) {

    }

    @Override
    public String getPlatformName() {
        return null;
    }
}
