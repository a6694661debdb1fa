package com.briroro.recorder;

/**
 * Every override is empty and getFormattedCount returns null.
 */
public class RtmpLocalStreamSource extends ChatPollTask {

    public RtmpLocalStreamSource(RtmpServerSettings rtmpServerSettings) {
    }

    @Override
    public String getFormattedCount() {
        return null;
    }

    @Override
    protected void fetchData() {
    }

    @Override
    protected void processData() {
    }
}
