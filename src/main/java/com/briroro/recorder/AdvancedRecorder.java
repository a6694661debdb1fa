package com.briroro.recorder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a video encoder and an optional AAC encoder on one time base and muxes their output into
 * an MP4 (Mp4Muxer2). The muxer starts once every encoder has given its format; samples that come
 * earlier are copied and kept until then. A finished file is reported through onError with its
 * path and length (as RecordSession and RecordManager expect), a failure with its exception (and
 * the path of what was written before it, if anything).
 */
final class AdvancedRecorder {

    interface AdvancedRecorderListener {
        void onStarted();

        void onError(String msg, long duration, Exception e);

        void onStopped();

        void onPaused();

        void onResumed();

        void onProgress(long duration, boolean skipped);

        void onReleased();
    }

    private final Object lock = new Object();
    private AdvancedRecorderListener listener;
    private String outputPath;
    private long maxFileSizeBytes;
    private boolean primaryFlag;
    private boolean secondaryFlag;
    private volatile boolean muted;
    private volatile boolean audioEnabled;
    private VideoEncoder videoEncoder;
    private AacEncoder audioEncoder;
    private Mp4Muxer2 muxer;
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean muxerStarted;
    private boolean finished;
    private int runningEncoders;
    private volatile boolean paused;
    private long durationUs;
    private Exception error;
    private final List<FrameBuffer> pendingSamples = new ArrayList<>();

    private final CodecBase.CodecListener codecListener = new CodecBase.CodecListener() {
        @Override
        public int onFormatChanged(CodecBase codec, boolean isVideo, MediaFormat format) {
            synchronized (lock) {
                if (muxer == null) {
                    return -1;
                }
                int track = muxer.addTrack(format);
                if (isVideo) {
                    videoTrack = track;
                } else {
                    audioTrack = track;
                }
                if (videoTrack >= 0 && (audioEncoder == null || audioTrack >= 0)) {
                    muxer.start();
                    muxerStarted = true;
                    for (FrameBuffer sample : pendingSamples) {
                        write(sample.track == 0 ? videoTrack : audioTrack, sample.data, sample.info);
                    }
                    pendingSamples.clear();
                }
                return track;
            }
        }

        @Override
        public void onFrame(CodecBase codec, boolean isVideo, FrameBuffer frame) {
            long ptsUs = frame.info.presentationTimeUs;
            try {
                if (isVideo || (audioEnabled && !muted)) {
                    synchronized (lock) {
                        if (muxerStarted) {
                            write(isVideo ? videoTrack : audioTrack, frame.data, frame.info);
                        } else if (muxer != null) {
                            pendingSamples.add(copyOf(frame, isVideo));
                        }
                    }
                }
            } finally {
                frame.release();
            }
            if (isVideo) {
                durationUs = Math.max(durationUs, ptsUs);
                AdvancedRecorderListener l = listener;
                if (l != null) {
                    l.onProgress(durationUs / 1000, paused);
                }
            }
        }

        @Override
        public void onStopped(CodecBase codec, boolean isVideo) {
            encoderEnded();
        }

        @Override
        public void onError(CodecBase codec, boolean isVideo, Exception e) {
            synchronized (lock) {
                if (error == null) {
                    error = e;
                }
            }
            stopEncoders();
            encoderEnded();
        }
    };

    AdvancedRecorder(AdvancedRecorderListener listener) {
        this.listener = listener;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void setMaxFileSize(long maxFileSizeBytes) {
        this.maxFileSizeBytes = maxFileSizeBytes;
    }

    public void setPrimaryFlag(boolean flag) {
        primaryFlag = flag;
    }

    public void setSecondaryFlag(boolean flag) {
        secondaryFlag = flag;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    public void setVideoEncoder(VideoEncoder encoder) {
        videoEncoder = encoder;
    }

    public void setAudioEncoder(AacEncoder encoder) {
        audioEncoder = encoder;
    }

    /**
     * The level reaches the video encoder as its quality, which the GL encoder reads as the
     * capture rotation.
     */
    public void setPauseLevel(int level) {
        if (videoEncoder != null) {
            videoEncoder.setQuality(level);
        }
    }

    public boolean prepare() {
        try {
            File parent = new File(outputPath).getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            muxer = new Mp4Muxer2(outputPath);
            muxer.setMaxFileSize(maxFileSizeBytes);
            muxer.enableCallback(true);
        } catch (Exception e) {
            Logger.e("AdvancedRecorder", "open muxer", e);
            return false;
        }
        videoEncoder.setListener(codecListener);
        if (!videoEncoder.prepare()) {
            return false;
        }
        if (audioEncoder != null) {
            audioEncoder.setListener(codecListener);
            if (!audioEncoder.prepare()) {
                Logger.i("AdvancedRecorder", "audio encoder failed, recording without audio");
                audioEncoder = null;
            }
        }
        return true;
    }

    public void start() {
        long timeOffsetUs = System.nanoTime() / 1000;
        synchronized (lock) {
            runningEncoders = audioEncoder != null ? 2 : 1;
        }
        videoEncoder.start(timeOffsetUs);
        if (audioEncoder != null) {
            audioEncoder.start(timeOffsetUs);
        }
        AdvancedRecorderListener l = listener;
        if (l != null) {
            l.onStarted();
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        if (paused) {
            return;
        }
        paused = true;
        videoEncoder.pause();
        if (audioEncoder != null) {
            audioEncoder.pause();
        }
        AdvancedRecorderListener l = listener;
        if (l != null) {
            l.onPaused();
        }
    }

    public void resume() {
        if (!paused) {
            return;
        }
        paused = false;
        videoEncoder.resume();
        if (audioEncoder != null) {
            audioEncoder.resume();
        }
        AdvancedRecorderListener l = listener;
        if (l != null) {
            l.onResumed();
        }
    }

    /**
     * Asks the encoders to drain; the file is finished when both have ended.
     */
    public void stop() {
        stopEncoders();
    }

    public void forceStop() {
        stopEncoders();
    }

    /**
     * Stops without a result: the listener is dropped and the file deleted once the encoders end.
     */
    public void discard() {
        synchronized (lock) {
            listener = null;
            finished = true;
        }
        stopEncoders();
        closeMuxer(false);
        new File(outputPath).delete();
    }

    private void stopEncoders() {
        videoEncoder.stop();
        if (audioEncoder != null) {
            audioEncoder.stop();
        }
    }

    private void encoderEnded() {
        boolean report;
        synchronized (lock) {
            runningEncoders--;
            report = runningEncoders <= 0 && !finished;
            if (report) {
                finished = true;
            }
        }
        if (!report) {
            return;
        }
        boolean written = closeMuxer(true);
        AdvancedRecorderListener l = listener;
        if (l == null) {
            return;
        }
        if (error != null) {
            // What was written before the failure (e.g. the size limit) is kept and reported.
            l.onError(written ? outputPath : null, durationUs / 1000, error);
        } else if (written) {
            l.onError(outputPath, durationUs / 1000, null);
        } else {
            l.onError(null, 0, new IllegalStateException("no sample recorded"));
        }
        l.onReleased();
    }

    private boolean closeMuxer(boolean finish) {
        synchronized (lock) {
            if (muxer == null) {
                return false;
            }
            boolean written = muxerStarted && finish;
            if (written) {
                muxer.stop();
            }
            muxer.release();
            muxer = null;
            muxerStarted = false;
            pendingSamples.clear();
            return written && new File(outputPath).length() > 0;
        }
    }

    private void write(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        try {
            muxer.writeSampleData(track, data, info);
        } catch (Exception e) {
            Logger.e("AdvancedRecorder", "write sample", e);
            synchronized (lock) {
                if (error == null) {
                    error = e;
                }
            }
            new Thread(this::stopEncoders, "recorder-stop").start();
        }
    }

    private static FrameBuffer copyOf(FrameBuffer frame, boolean isVideo) {
        ByteBuffer src = frame.data.duplicate();
        src.position(frame.info.offset);
        src.limit(frame.info.offset + frame.info.size);
        ByteBuffer copy = ByteBuffer.allocate(frame.info.size);
        copy.put(src);
        copy.flip();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, frame.info.size, frame.info.presentationTimeUs, frame.info.flags);
        return new FrameBuffer(null, -1, isVideo ? 0 : 1, info, copy, info.presentationTimeUs);
    }
}
