/*
 * Callback interface passing a progress value together with a second progress value.
 */
package com.briroro.recorder;

public interface ProgressListener2 {
    void onProgress(int progress, int secondProgress);
}
