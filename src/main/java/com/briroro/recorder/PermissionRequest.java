package com.briroro.recorder;

import java.util.List;

/** A runtime permission request: which permissions, what to run on grant or denial, then run. */
public interface PermissionRequest {
    PermissionRequest permissions(String... permissions);

    PermissionRequest onGranted(ActionListener<List<String>> listener);

    PermissionRequest onDenied(ActionListener<List<String>> listener);

    void execute();
}
