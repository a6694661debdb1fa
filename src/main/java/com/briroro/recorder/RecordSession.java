/*
 * Holds recording settings and, on each start, builds one of two recorders. Encoder level 2 builds
 * a StableRecorder. Levels 0 and 1 build an AdvancedRecorder fed by a GL encoder or a projection
 * encoder. Callbacks from whichever recorder is live go through the notify methods to the single
 * state and progress listeners. The recording flag, guarded by lock, is set before a start does
 * any work. It is cleared by stop, forceStop, discard and the error and stopped notifications, so
 * a second start, or a stop with nothing running, returns at once. Settings are read only when the
 * recorders are built, so they must be in place before startRecord.
 */
package com.briroro.recorder;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * a wrapper class that wraps the stable and advanced version of recorder
 * handles switch and communication between the stable and advanced version of recorder
 */
final class RecordSession {
    private RecorderCore.RecorderTimeListener progressListener;
    private RecorderCore.RecorderCallback stateListener;
    private RecorderCore.RecorderFrameListener startListener;
    private RecorderCore.RecorderFormatListener formatListener;
    private int frameRate;
    private String outputPath;
    private Context context;
    private int width;
    private int height;
    private int bitrate;
    private int maxFileSize;
    private long maxFileSizeLimit;
    /**
     * Effects handed to the GL encoder at the next level-0 start. The list is emptied whenever an
     * error or stop is reported, so effects must be added again for each recording.
     */
    private List<TimelineEffect> frameListeners = new ArrayList<>();
    /**
     * Starts at 0, which selects the GL encoder; 2 selects the StableRecorder and 1 the projection
     * encoder.
     */
    private int encoderLevel;
    /**
     * Passed to the GL encoder's setExternalOes on the level-0 path; the choice of StableRecorder
     * is made by encoderLevel, not by this flag.
     */
    private boolean stable;
    private boolean recording = false;
    private boolean muted;
    private boolean audioEnabled = false;
    /**
     * pauseLevel is kept at 0 unless recordLevel is 100; both setters enforce this, and every stop
     * path resets it to 0.
     */
    private int pauseLevel = 0;
    /**
     * Guards recording and audioEnabled; the two level setters synchronize on the object itself
     * instead.
     */
    private final Object lock = new Object();
    private int recordLevel = 100;
    /**
     * Empty listener, attached to the GL encoder only when a start listener has been set.
     */
    private GLScreenEncoder.RecordListener recordListener = new GLScreenEncoder.RecordListener() {
    };

    private StableRecorder.StableRecorderListener stableListener = new StableRecorder.StableRecorderListener() {
        @Override
        public void onStart(StableRecorder recorder) {
            notifyStarted();
        }

        @Override
        public void onStop(StableRecorder recorder) {
            // A finished stable file reaches the state listener as onError carrying the output
            // path, zero duration and no exception; notifyError also clears the recording flag and
            // the frame listeners.
            notifyError(outputPath, 0, null);
        }

        @Override
        public void onPause(StableRecorder recorder) {
            notifyPaused();
        }

        @Override
        public void onResume(StableRecorder recorder) {
            notifyResumed();
        }

        @Override
        public void onError(StableRecorder recorder, Exception e) {
            // Goes through handleError, so both recorders are stopped before listeners hear of the
            // error.
            handleError(e);
        }

        @Override
        public void onTick(long elapsedMs) {
            notifyProgress(elapsedMs);
        }
    };
    private AdvancedRecorder advancedRecorder;
    private StableRecorder stableRecorder;
    /**
     * Forwards AdvancedRecorder events one to one, except progress flagged as skipped and
     * onReleased, which are dropped.
     */
    private AdvancedRecorder.AdvancedRecorderListener advancedListener = new AdvancedRecorder.AdvancedRecorderListener() {
        @Override
        public void onStarted() {
            notifyStarted();
        }

        @Override
        public void onError(String msg, long duration, Exception e) {
            notifyError(msg, duration, e);
        }

        @Override
        public void onStopped() {
            notifyStopped();
        }

        @Override
        public void onPaused() {
            notifyPaused();
        }

        @Override
        public void onResumed() {
            notifyResumed();
        }

        @Override
        public void onProgress(long duration, boolean skipped) {
            if (skipped) {
                return;
            }

            notifyProgress(duration);
        }

        @Override
        public void onReleased() {
        }
    };

    public RecordSession(Context context) {
        this.context = context;
    }

    public void setOutputPath(String path) {
        outputPath = path;
    }

    /**
     * Applies at the next start, and at once to a live advanced recording; a running
     * StableRecorder keeps the audio setting it started with.
     */
    public void setAudioEnabled(boolean audioEnabled) {
        synchronized (lock) {
            this.audioEnabled = audioEnabled;
        }
        if (advancedRecorder != null) {
            advancedRecorder.setAudioEnabled(audioEnabled);
        }
    }

    public void setMaxFileSize(int maxFileSize) {
        this.maxFileSize = maxFileSize;
    }

    /**
     * The size in bytes at which the advanced recorder's muxer stops the file; 0 means its own
     * 4 GB limit.
     */
    public void setMaxFileSizeLimit(long limitBytes) {
        this.maxFileSizeLimit = limitBytes;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /**
     * The size is reshaped to the screen's aspect ratio immediately, so getVideoSize can return
     * different numbers than were passed in.
     */
    public void setVideoSize(int width, int height) {
        this.width = width;
        this.height = height;
        adjustSizeToScreen();
    }

    public Size getVideoSize() {
        return new Size(width, height);
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setStable(boolean stable) {
        this.stable = stable;
    }

    public void startRecord(MediaProjection mp, AudioRecordWrapper audioRecord) {
        startRecordInternal(mp, audioRecord);
    }

    public void stop() {
        stopRecord();
    }


    /**
     * Same as stopRecord, except the advanced recorder is ended through forceStop. No state
     * notification is sent here, so listeners hear only what the recorders report.
     */
    public void forceStop() {
        synchronized (lock) {
            if (!recording) {
                return;
            }
            recording = false;
        }
        pauseLevel = 0;

        if (advancedRecorder != null) {
            advancedRecorder.forceStop();
            advancedRecorder = null;
        }

        if (stableRecorder != null) {
            stableRecorder.stop();
            stableRecorder = null;
        }
    }

    /**
     * Like forceStop, but the output file is deleted and listeners get onStopped instead of a file.
     */
    public void discard() {
        synchronized (lock) {
            if (!recording) {
                return;
            }
            recording = false;
        }
        pauseLevel = 0;
        if (advancedRecorder != null) {
            advancedRecorder.discard();
            advancedRecorder = null;
        }
        if (stableRecorder != null) {
            // Detaching first keeps the stop's onStop or onError from reaching the session, so the
            // onStopped below is the only report.
            stableRecorder.setListener(null);
            stableRecorder.stop();
            stableRecorder = null;
            // stop has already renamed the temp file to outputPath, so this removes the finished
            // recording.
            new java.io.File(outputPath).delete();
        }
        notifyStopped();
    }

    public boolean isRecording() {
        synchronized (lock) {
            return recording;
        }
    }

    /**
     * True only while recording and while the live recorder reports that it is paused.
     */
    public boolean isPaused() {
        synchronized (lock) {
            return recording && ((advancedRecorder != null && advancedRecorder.isPaused())
                    || (stableRecorder != null && stableRecorder.isPaused()));
        }
    }

    /**
     * Calls through on whichever recorder exists; with none it does nothing, and no state is
     * changed here.
     */
    public void pause() {
        if (advancedRecorder != null) {
            advancedRecorder.pause();
        }

        if (stableRecorder != null) {
            stableRecorder.pause();
        }
    }

    public void resume() {
        if (advancedRecorder != null) {
            advancedRecorder.resume();
        }

        if (stableRecorder != null) {
            stableRecorder.resume();
        }
    }

    /**
     * Any level other than 100 also zeroes the stored pauseLevel; a live advanced recorder keeps
     * the pause level it already has.
     */
    public synchronized void setRecordLevel(int level) {
        recordLevel = level;
        if (recordLevel != 100) {
            pauseLevel = 0;
        }
    }

    /**
     * Forced to 0 unless recordLevel is 100. The result is stored for the next start and pushed to
     * a live advanced recorder.
     */
    public synchronized void setPauseLevel(int level) {
        if (recordLevel != 100) {
            level = 0;
        }

        pauseLevel = level;

        if (advancedRecorder != null) {
            advancedRecorder.setPauseLevel(level);
        }
    }

    /**
     * Stops both recorders through their normal stop path.
     */
    public void release() {
        Logger.i("FenixRecorder", "release");
        if (advancedRecorder != null) {
            advancedRecorder.stop();
            advancedRecorder = null;
        }

        if (stableRecorder != null) {
            stableRecorder.stop();
            stableRecorder = null;
        }
    }

    /**
     * Any value not in RecorderCore.encoderLevels (0, 1, 2) throws IllegalArgumentException and
     * leaves the previous level in place.
     */
    public void setEncoderLevel(int level) {
        boolean valid = false;
        for (int i : RecorderCore.encoderLevels) {
            if (level == i) {
                valid = true;
                break;
            }
        }
        if (!valid) {
            throw new IllegalArgumentException("unsupported encoder level " + level);
        }
        encoderLevel = level;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    /**
     * Recomputes the video's long side from its short side using the screen's long/short ratio,
     * then rounds both sides up to a multiple of 16. On a 1080x2340 screen, 720x1280 gives height
     * 720*2340/1080 = 1560, which rounds up to 1568, so the result is 720x1568. 1280x720 becomes
     * 1568x720, because the width is replaced whenever width >= height.
     */
    private void adjustSizeToScreen() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(dm);
        int longSide = Math.max(dm.widthPixels, dm.heightPixels);
        int shortSide = Math.min(dm.widthPixels, dm.heightPixels);

        if (width >= height) {
            width = (int) (height * (longSide * 1.0f / shortSide));
        } else {
            height = (int) (width * (longSide * 1.0f / shortSide));
        }
        // aligned with 16
        width = (width + 15) & (~15);
        // (x + 15) & ~15 rounds up: 1560 becomes 1568, while 720, already a multiple of 16, stays
        // 720.
        height = (height + 15) & (~15);

        Logger.i("FenixRecorder", "resize to [" + width + "x" + height + "] based on screen size ["
                + longSide + "x" + shortSide + "]");
    }

    /**
     * The flag is set before anything is built, so a concurrent call returns early. Any path that
     * does not reach a successful return falls through to release the audio source and to
     * handleError, which stops the recorders and reports onError(null, 0, error).
     */
    private void startRecordInternal(MediaProjection mp, AudioRecordWrapper audioRecord) {
        synchronized (lock) {
            if (recording) {
                return;
            }
            recording = true;
        }
        Exception error = null;

        try {
            // The screen density is passed to the encoders, which build their virtual display from
            // it.
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            int density = dm.densityDpi;

            if (encoderLevel == 2) {
                Logger.i("FenixRecorder", "start stable recording");
                // The StableRecorder's MediaRecorder captures the microphone itself, so the
                // wrapper is released at once. Only whether a wrapper was given, together with
                // audioEnabled, decides if audio is recorded.
                boolean audioCaptured = audioRecord != null;
                if (audioRecord != null) {
                    audioRecord.release();
                }

                stableRecorder = new StableRecorder(mp, width, height, density, bitrate, frameRate);
                stableRecorder.setOutputPath(outputPath);
                stableRecorder.setAudioEnabled(audioEnabled && audioCaptured);
                stableRecorder.setListener(stableListener);
                if (stableRecorder.prepare()) {
                    stableRecorder.start();
                    return;
                }
            } else {
                advancedRecorder = new AdvancedRecorder(advancedListener);
                advancedRecorder.setOutputPath(outputPath);
                advancedRecorder.setMaxFileSize(maxFileSizeLimit);
                advancedRecorder.setPrimaryFlag(false);
                advancedRecorder.setSecondaryFlag(true);
                advancedRecorder.setMuted(muted);
                VideoEncoder videoEncoder;
                if (encoderLevel == 0) {
                    Logger.i("FenixRecorder", "start advanced recording");
                    GLScreenEncoder glEncoder = new GLScreenEncoder(mp, width, height, density, bitrate, frameRate);
                    videoEncoder = glEncoder;
                    glEncoder.setFrameListener(new FilterConfig(frameListeners));
                    glEncoder.setExternalOes(stable);
                    if (startListener != null) {
                        glEncoder.setRecordListener(recordListener);
                    }
                    advancedRecorder.setVideoEncoder(videoEncoder);
                } else {
                    Logger.i("FenixRecorder", "start default recording");
                    ProjectionScreenEncoder projectionEncoder = new ProjectionScreenEncoder(mp, width, height, density, bitrate, frameRate);
                    videoEncoder = projectionEncoder;
                    advancedRecorder.setVideoEncoder(videoEncoder);
                }

                // Audio is encoded only when it is enabled and a source was given; a source that
                // will not be used is released here.
                if (audioEnabled && audioRecord != null) {
                    AacEncoder aacEncoder = new AacEncoder(audioRecord);
                    advancedRecorder.setAudioEncoder(aacEncoder);
                } else if (audioRecord != null) {
                    audioRecord.release();
                }
                // A stored nonzero pause level is applied before prepare.
                if (pauseLevel != 0) {
                    advancedRecorder.setPauseLevel(pauseLevel);
                }
                if (advancedRecorder.prepare()) {
                    advancedRecorder.setAudioEnabled(audioEnabled);
                    advancedRecorder.start();
                    // Reports the video encoder's output format once recording has started, with
                    // isAudio false.
                    if (formatListener != null) {
                        formatListener.onFormat(videoEncoder.getOutputFormat(), false);
                    }
                    return;
                }
            }

            // Reached when either recorder's prepare returns false.
            error = new RuntimeException("startRecord fail");
        } catch (Exception e) {
            Logger.e("FenixRecorder", "startScreenRecord:", e);
            error = new RuntimeException("startRecord fail", e);
        }
        if (audioRecord != null) {
            audioRecord.release();
        }
        handleError(error);
    }

    /**
     * Takes effect only on the GL path, and only at the next start.
     */
    public void addFrameListener(TimelineEffect listener) {
        frameListeners.add(listener);
    }

    public void removeFrameListeners() {
        frameListeners.clear();
    }

    private void stopRecord() {
        Logger.i("FenixRecorder", "stopRecord");
        synchronized (lock) {
            if (!recording) {
                return;
            }
            recording = false;
        }
        pauseLevel = 0;
        if (advancedRecorder != null) {
            advancedRecorder.stop();
            advancedRecorder = null;
        }

        if (stableRecorder != null) {
            stableRecorder.stop();
            stableRecorder = null;
        }
    }

    private void clearFrameListeners() {
        frameListeners.clear();
    }

    private void notifyStarted() {
        if (stateListener != null) {
            stateListener.onStarted();
        }
    }

    /**
     * The flag is cleared before listeners are called, so isRecording already returns false inside
     * the callback.
     */
    private void notifyError(String msg, long duration, Exception e) {
        synchronized (lock) {
            recording = false;
        }
        if (stateListener != null) {
            stateListener.onError(msg, duration, e);
        }
        clearFrameListeners();
    }

    private void notifyStopped() {
        synchronized (lock) {
            recording = false;
        }
        if (stateListener != null) {
            stateListener.onStopped();
        }
        clearFrameListeners();
    }

    private void notifyPaused() {
        if (stateListener != null) {
            stateListener.onPaused();
        }
    }

    private void notifyResumed() {
        if (stateListener != null) {
            stateListener.onResumed();
        }
    }

    /**
     * Stops both recorders first, so the session is already stopped when onError arrives with a
     * null message and zero duration.
     */
    private void handleError(Exception e) {
        stopRecord();
        notifyError(null, 0, e);
    }

    private void notifyProgress(long duration) {
        if (progressListener != null) {
            progressListener.onProgress(duration);
        }
    }

    public void setStateListener(RecorderCore.RecorderCallback listener) {
        stateListener = listener;
    }

    public void setProgressListener(RecorderCore.RecorderTimeListener listener) {
        progressListener = listener;
    }

    public void setStartListener(RecorderCore.RecorderFrameListener listener) {
        startListener = listener;
    }

    public void setFormatListener(RecorderCore.RecorderFormatListener listener) {
        formatListener = listener;
    }
}
