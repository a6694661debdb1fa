/*
 * Gives each source a new BasicPermissionRequest, which checks permissions without prompting the
 * user.
 */
package com.briroro.recorder;

public class PermissionRequesterFactory implements RequesterFactory {
    @Override
    public PermissionRequest createRequest(PermissionSource source) {
        return new BasicPermissionRequest(source);
    }
}
