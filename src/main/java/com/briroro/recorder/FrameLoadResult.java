/*
 * Carries a frame list and a status: 2 loading, 3 failed, anything else success.
 */
package com.briroro.recorder;

import java.util.List;

public class FrameLoadResult {

    public List<FrameItem> items;

    public int status;

    public FrameLoadResult() {}
    public FrameLoadResult(int status) {
        this.status = status;
    }
}
