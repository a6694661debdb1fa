package com.briroro.recorder;

/**
 * Turns a video into a GIF for GifConverter, which runs it off the main thread and treats a
 * progress report whose current equals all as the end.
 */
public interface GifConvertTask {

    void convert(String videoPath, String gifPath, ProgressListener listener);

    interface ProgressListener {
        void onProgress(int current, int all);
    }
}
