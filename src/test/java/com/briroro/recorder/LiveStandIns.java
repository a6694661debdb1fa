package com.briroro.recorder;

import java.io.IOException;
import java.nio.file.Files;

/**
 * The live stand-ins, started once and kept for the whole run: YouTubeApiClient and TwitchClient
 * keep the first base URL they read, so every test of a process talks to the same servers.
 */
final class LiveStandIns {
    static RtmpReceiverStub rtmp;
    static YouTubeApiStub youtube;
    static TwitchApiStub twitch;

    private LiveStandIns() {
    }

    static synchronized void start() throws IOException {
        if (rtmp != null) {
            return;
        }
        rtmp = new RtmpReceiverStub(Files.createTempDirectory("rtmp").toFile());
        youtube = new YouTubeApiStub(rtmp.url("live2", ""), "stream-1");
        twitch = new TwitchApiStub(rtmp.url("app", "{stream_key}"));
        System.setProperty("fenix.youtube.base", youtube.apiBase());
        System.setProperty("fenix.youtube.upload", youtube.uploadBase());
        System.setProperty("fenix.twitch.base", twitch.apiBase());
    }
}
