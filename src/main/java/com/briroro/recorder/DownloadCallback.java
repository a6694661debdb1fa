/*
 * Receives start, progress, success, cancel and failure events of a download.
 */
package com.briroro.recorder;

public interface DownloadCallback {
    void onStart();

    void onProgress(int progress);

    void onSuccess(String path);

    void onCancel();

    void onFail(String error);
}
