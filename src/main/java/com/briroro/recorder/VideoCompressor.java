/*
 * Wraps a single VideoCompressor2 behind an app-wide singleton. start records the source path and
 * builds the encoder for a fresh output path. It reads the source's size, resolution and bitrate,
 * converting size and bitrate to megabytes rounded to two places, and wires the encoder's events
 * straight through to the current CompressCallback. compressTo, the estimate methods,
 * getDurationMs and cancel all use that encoder, so start must run first.
 */
package com.briroro.recorder;

import android.text.TextUtils;

import com.briroro.recorder.module.media.util.ExceptionUtil;

import java.io.File;

public class VideoCompressor {
    private static volatile VideoCompressor instance;
    private VideoCompressor2 encoder;
    /**
     * Read at each encoder event, so a callback set after start still receives later events.
     */
    private CompressCallback callback;
    private String sourcePath;
    private float originalSizeMb;
    private float originalBitrateMb;
    private Size originalResolution;
    private float currentSizeMb;

    private VideoCompressor() {

    }

    public static VideoCompressor getInstance() {
        if (instance == null) {
            synchronized (VideoCompressor.class) {
                if (instance == null) {
                    instance = new VideoCompressor();
                }
            }
        }

        return instance;
    }

    public void setCallback(CompressCallback callback) {
        this.callback = callback;
    }

    public void start(final String path) throws ExceptionUtil.UnsupportedFileException {
        sourcePath = path;
        initEncoder();
    }

    private void initEncoder() throws ExceptionUtil.UnsupportedFileException {
        String dstPath = VideoCompressUtils.buildOutputPath();
        if (dstPath == null) {
            // Thrown before a new encoder is created, so on this failure the encoder field keeps
            // whatever it held before.
            throw new ExceptionUtil.UnsupportedFileException("The dest path cannot be null! ");
        }

        encoder = new VideoCompressor2(sourcePath, dstPath);
        // Bytes divided by 1048576 give megabytes, e.g. 5242880 bytes becomes 5.0.
        originalSizeMb = VideoCompressUtils.roundToTwoDecimals(encoder.getOriginalSize() / 1048576f);
        originalResolution = encoder.getVideoSize();
        originalBitrateMb = VideoCompressUtils.roundToTwoDecimals(encoder.getBitrate()
                / 1048576f);

        encoder.setListener(new VideoCompressor2.CompressListener() {
            @Override
            public void onStart(VideoCompressor2 encoder) {
                if (callback != null) {
                    callback.onCompressStart();
                }
            }

            @Override
            public void onSuccess(VideoCompressor2 encoder, String outputPath) {
                // The callback hears of success before the size check, which compares the output
                // file's length with the source and logs only when compression made the file
                // larger.
                if (callback != null) {
                    callback.onSuccess(outputPath);
                }

                if (!TextUtils.isEmpty(outputPath)) {
                    long originSize = encoder.getOriginalSize();
                    long currentSize = new File(outputPath).length();
                    if (currentSize > originSize) {
                        CompressAnalytics.logSizeGrow(originSize, currentSize);
                    }
                }
            }

            @Override
            public void onError(VideoCompressor2 encoder, Exception e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }

            @Override
            public void onCancel(VideoCompressor2 encoder) {
                if (callback != null) {
                    callback.onCancel();
                }
            }

            @Override
            public void onProgress(VideoCompressor2 encoder, int percent) {
                if (callback != null) {
                    callback.onProgress(percent);
                }
            }
        });
    }

    public void compressTo(int bitrate, Size size) {
        encoder.compress(bitrate, size);
    }

    public float estimateSizeMb(int bitrate) {
        // The rounded result is also kept for getCurrentSizeMb.
        currentSizeMb = VideoCompressUtils.roundToTwoDecimals(
                encoder.estimateSize(bitrate) / 1048576f);
        return currentSizeMb;
    }

    public float estimateSizeMb(Size size) {
        // Converts the encoder's bitrate estimate for this size, not a file size, to the same
        // rounded megabyte scale.
        return VideoCompressUtils.roundToTwoDecimals(encoder.estimateBitrate(size) /
                1048576f);
    }

    public long getDurationMs() {
        // Integer division by 1000, e.g. 12345678 becomes 12345.
        return encoder.getDuration() / 1000;
    }

    public float getOriginalSizeMb() {
        return originalSizeMb;
    }

    public float getBitrateMb() {
        return originalBitrateMb;
    }

    public Size getOriginalResolution() {
        return originalResolution;
    }


    public float getCurrentSizeMb() {
        return currentSizeMb;
    }

    public void cancel() {
        // Cancelling releases the encoder, but the encoder field still refers to it afterwards.
        encoder.release();
    }


    public interface CompressCallback {
        void onCompressStart();

        void onSuccess(String outputPath);

        void onError(Exception e);

        void onCancel();

        void onProgress(int percent);
    }

}
