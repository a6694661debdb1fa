package com.briroro.recorder;

/** Makes the permission request used for a source. */
public interface RequesterFactory {
    PermissionRequest createRequest(PermissionSource source);
}
