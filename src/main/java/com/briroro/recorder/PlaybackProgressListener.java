/*
 * Callback for a progress value and whether the user caused the change.
 */
package com.briroro.recorder;

public interface PlaybackProgressListener {
    void onProgress(int progress, boolean fromUser);
}
