package com.briroro.recorder;

import java.io.File;

/**
 * Stand-in: starts the local servers from stubs/ that the app needs on 127.0.0.1 (the maker's content
 * backend, the YouTube and Twitch APIs and an RTMP ingest) and points the app's base-URL settings at them.
 */
public final class StandIns {
    private StandIns() {
    }

    public static void startAll() throws Exception {
        ContentServerStub content = new ContentServerStub();
        System.setProperty("fenix.api.base", content.baseUrl());
        System.setProperty("fenix.update.base", content.baseUrl());
        File dir = new File("target/rtmp-received");
        dir.mkdirs();
        RtmpReceiverStub rtmp = new RtmpReceiverStub(dir);
        YouTubeApiStub youtube = new YouTubeApiStub(rtmp.url("live2", ""), "stream-1");
        System.setProperty("fenix.youtube.base", youtube.apiBase());
        System.setProperty("fenix.youtube.upload", youtube.uploadBase());
        TwitchApiStub twitch = new TwitchApiStub(rtmp.url("app", "{stream_key}"));
        System.setProperty("fenix.twitch.base", twitch.apiBase());
        System.out.println("stand-ins: content " + content.baseUrl() + ", YouTube " + youtube.apiBase()
                + ", Twitch " + twitch.apiBase() + ", RTMP " + rtmp.url("app", ""));
    }
}
