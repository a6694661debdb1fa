/*
 * Copies a saved server's URL, password and name into these BaseAuthorizer settings; the server's
 * other fields are ignored.
 */
package com.briroro.recorder;

public class RtmpServerSettings extends BaseAuthorizer {
    public RtmpServerSettings() {
    }

    public void applyServer(RtmpServer server) {
        setServerUrl(server.getServerUrl());
        setPassword(server.getPassword());
        setName(server.getName());
    }
}
