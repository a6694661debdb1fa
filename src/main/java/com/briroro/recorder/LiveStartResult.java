package com.briroro.recorder;

/**
 * The Twitch user and channel read from the channel endpoint: ids, names, avatar, channel URL and
 * stream key.
 */
public class LiveStartResult {
    public final String id;
    public final String displayName;
    public final String name;
    public final String email;
    public final String avatarUrl;
    public final String url;
    public final String streamKey;

    public LiveStartResult(String id, String displayName, String name, String email, String avatarUrl, String url, String streamKey) {
        this.id = id;
        this.displayName = displayName;
        this.name = name;
        this.email = email;
        this.avatarUrl = avatarUrl;
        this.url = url;
        this.streamKey = streamKey;
    }
}
