/*
 * Receives the bytes read so far and the total content length for one url.
 */
package com.briroro.recorder;

public interface ProgressListener {

    void onProgressUpdate(String url , long bytesRead , long contentLength);
}
