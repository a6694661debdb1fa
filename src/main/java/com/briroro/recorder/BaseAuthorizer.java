package com.briroro.recorder;

/**
 * What a live platform (YouTube, Twitch or an RTMP server) knows about the current stream: the
 * ingest server, the stream key and the account; PlatformManager holds the current one.
 */
public class BaseAuthorizer {
    private String serverUrl;
    private String password;
    private String name;
    private String streamKey;
    private String rtmpServer;
    private String playUrl;
    private String channelUrl;
    private String watchUrl;
    private String thumbnailUrl;
    private String avatarUrl;

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreamKey() {
        return streamKey;
    }

    public void setStreamKey(String streamKey) {
        this.streamKey = streamKey;
    }

    public String getRtmpServer() {
        return rtmpServer;
    }

    public void setRtmpServer(String rtmpServer) {
        this.rtmpServer = rtmpServer;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public void setChannelUrl(String channelUrl) {
        this.channelUrl = channelUrl;
    }

    public void setWatchUrl(String watchUrl) {
        this.watchUrl = watchUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    /** The Authorization header value of API calls; platforms without one return null. */
    public String getAuthHeader() {
        return null;
    }

    public String getAccountName() {
        return getName();
    }

    /** Forgets the stream of the last live, so the next start fetches a new one. */
    public void clear() {
        streamKey = null;
        rtmpServer = null;
        playUrl = null;
        channelUrl = null;
        watchUrl = null;
        thumbnailUrl = null;
    }
}
