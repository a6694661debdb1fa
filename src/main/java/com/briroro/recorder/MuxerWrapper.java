package com.briroro.recorder;

import android.media.MediaCodec;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes the stitched audio and video samples into an MP4 file with Mp4Muxer2 and reports the
 * outcome. Tracks are added before prepare(); release() finishes the file and reports onStopped.
 */
public class MuxerWrapper {

    public interface Listener {
        void onStopped(String path, long duration, Exception ex);

        void onCancelled();

        void onPrepared();

        void onPaused();

        void onResumed();

        void onEndOfStream();

        void onProgress(long time, boolean video);
    }

    private final Listener listener;
    private final List<TrackFormat> formats = new ArrayList<>(2);
    private String outputPath;
    private Mp4Muxer2 muxer;
    private int videoTrack = -1, audioTrack = -1;
    private boolean started;
    private long lastTimeUs;
    private Exception error;

    public MuxerWrapper(Listener listener) {
        this.listener = listener;
    }

    public void setOutputPath(String path) {
        this.outputPath = path;
    }

    public synchronized void addTrack(TrackFormat format) {
        formats.add(format);
    }

    public synchronized void prepare() throws Exception {
        muxer = new Mp4Muxer2(outputPath);
        for (TrackFormat format : formats) {
            int index = muxer.addTrack(format.format);
            if (index < 0) {
                throw new IllegalStateException("Cannot add track " + format.format);
            }
            if (format.isVideo()) {
                videoTrack = index;
            } else {
                audioTrack = index;
            }
        }
        listener.onPrepared();
    }

    public synchronized void start() {
        muxer.start();
        started = true;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    /**
     * Takes the buffer: it is recycled once written. Config and empty buffers are not written, and
     * after a write error nothing more is.
     */
    public synchronized void writeSample(boolean video, FrameBuffer buffer) {
        int track = video ? videoTrack : audioTrack;
        MediaCodec.BufferInfo info = buffer.info;
        try {
            if (started && error == null && track >= 0 && info != null && info.size > 0
                    && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                muxer.writeSampleData(track, buffer.data, info);
                lastTimeUs = Math.max(lastTimeUs, info.presentationTimeUs);
                listener.onProgress(info.presentationTimeUs / 1000, video);
            }
        } catch (Exception e) {
            error = e;
        } finally {
            buffer.release();
        }
    }

    /**
     * A started muxer writes the movie box and reports onStopped with the last sample time in µs,
     * or the write error; one never started just closes.
     */
    public synchronized void release() {
        if (muxer == null) {
            return;
        }
        boolean wasStarted = started;
        started = false;
        if (wasStarted) {
            listener.onEndOfStream();
            muxer.stop();
        } else {
            muxer.release();
        }
        muxer = null;
        if (wasStarted) {
            listener.onStopped(outputPath, lastTimeUs, error);
        }
    }
}
