package com.briroro.recorder;

import android.text.TextUtils;

/**
 * Where a stream is published: an rtmp:// or rtmps:// URL split into host, port, application and
 * stream name (the last path segment, usually the stream key).
 */
public class PublishTarget {
    public final String url;
    public final boolean secure;
    public final String host;
    public final int port;
    public final String app;
    public final String streamName;

    private PublishTarget(String url, boolean secure, String host, int port, String app, String streamName) {
        this.url = url;
        this.secure = secure;
        this.host = host;
        this.port = port;
        this.app = app;
        this.streamName = streamName;
    }

    /** The server URL and the stream key joined by one slash; null when the server URL is empty. */
    public static String build(String serverUrl, String streamKey) {
        if (TextUtils.isEmpty(serverUrl)) {
            return null;
        }
        String server = serverUrl.trim();
        if (TextUtils.isEmpty(streamKey)) {
            return server;
        }
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + "/" + streamKey.trim();
    }

    /** Returns null for a URL that is not rtmp:// or rtmps://host/app/stream. */
    public static PublishTarget parse(String url) {
        if (url == null) {
            return null;
        }
        String u = url.trim();
        boolean secure;
        if (u.regionMatches(true, 0, "rtmps://", 0, 8)) {
            secure = true;
        } else if (u.regionMatches(true, 0, "rtmp://", 0, 7)) {
            secure = false;
        } else {
            return null;
        }
        String rest = u.substring(secure ? 8 : 7);
        int slash = rest.indexOf('/');
        int last = rest.lastIndexOf('/');
        if (slash <= 0 || last == slash && last == rest.length() - 1) {
            return null;
        }
        String hostPort = rest.substring(0, slash);
        String host = hostPort;
        int port = secure ? 443 : 1935;
        int colon = hostPort.lastIndexOf(':');
        if (colon > 0) {
            host = hostPort.substring(0, colon);
            try {
                port = Integer.parseInt(hostPort.substring(colon + 1));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        String app = last > slash ? rest.substring(slash + 1, last) : rest.substring(slash + 1);
        String stream = last > slash ? rest.substring(last + 1) : "";
        return new PublishTarget(u, secure, host, port, app, stream);
    }

    public String getTcUrl() {
        return (secure ? "rtmps://" : "rtmp://") + host + ":" + port + "/" + app;
    }

    @Override
    public String toString() {
        return getTcUrl() + "/" + (TextUtils.isEmpty(streamName) ? "" : "***");
    }
}
