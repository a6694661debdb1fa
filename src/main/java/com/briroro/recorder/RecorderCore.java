/*
 * Public front end of the recorder, built around one RecordSession and a HandlerThread named
 * "Record Thread". Start, stop, pause, resume, discard, release and two setters become messages
 * that this thread handles one at a time, in the order they were sent. All other setters and
 * queries call the session directly on the caller's thread. Several public methods reach session
 * methods with different names, such as setAudioEnabled into setStable and setMuted into the
 * session's audio switch. Check the per-method notes before changing a call. release drops queued
 * commands, stops the session and quits the thread, after which posted messages are no longer
 * handled.
 */
package com.briroro.recorder;

import android.content.Context;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class RecorderCore implements Handler.Callback {
    /**
     * The valid encoder levels; RecordSession.setEncoderLevel checks values against this array.
     */
    public static final int[] encoderLevels = {0, 1, 2};
    /**
     * Message codes; each one is handled by exactly one case in handleMessage.
     */
    private static final int MSG_SET_AUDIO_ENABLED = 1;
    private static final int MSG_SET_ENCODER_LEVEL = 8;
    private static final int MSG_START_RECORD = 2;
    private static final int MSG_STOP_RECORD_REQUEST = 3;
    private static final int MSG_STOP_RECORD = 6;
    private static final int MSG_PAUSE = 4;
    private static final int MSG_RESUME = 5;
    private static final int MSG_RELEASE = 7;
    private static final int MSG_DISCARD = 9;
    private RecordSession manager;
    private Handler handler;
    private HandlerThread thread;

    public RecorderCore(Context context) {
        manager = new RecordSession(context);
        thread = new HandlerThread("Record Thread");
        thread.start();
        // Messages sent through this handler run on the record thread, with handleMessage below as
        // the callback.
        handler = new Handler(thread.getLooper(), this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SET_AUDIO_ENABLED:
                // arg1 is 1 when setMuted was called with true, and the resulting boolean goes to
                // the session's setAudioEnabled.
                applyAudioEnabled(msg.arg1 == 1 ? true : false);
                return true;
            case MSG_STOP_RECORD_REQUEST:
                stopRecordRequest();
                return true;
            case MSG_START_RECORD:
                ProjectionRequest req = (ProjectionRequest) msg.obj;
                startRecordInternal(req.projection, req.audioRecord);
                return true;
            case MSG_STOP_RECORD:
                stopInternal();
                return true;
            case MSG_PAUSE:
                pauseInternal();
                return true;
            case MSG_RESUME:
                resumeInternal();
                return true;
            case MSG_RELEASE:
                releaseInternal();
                return true;
            case MSG_SET_ENCODER_LEVEL:
                applyEncoderLevel(msg.arg1);
                return true;
            case MSG_DISCARD:
                manager.discard();
                return true;
        }
        // Returning false for an unknown code lets the Handler fall back to its own handleMessage.
        return false;
    }

    public void setOutputPath(String path) {
        manager.setOutputPath(path);
    }

    public void setMaxFileSize(int maxFileSize) {
        manager.setMaxFileSize(maxFileSize);
    }

    public void setMaxFileSizeLimit(long limitBytes) {
        manager.setMaxFileSizeLimit(limitBytes);
    }


    public void setBitrate(int bitrate) {
        manager.setBitrate(bitrate);
    }


    public void setVideoSize(int width, int height) {
        manager.setVideoSize(width, height);
    }

    public Size getVideoSize() {
        return manager.getVideoSize();
    }


    public void setFrameRate(int frameRate) {
        manager.setFrameRate(frameRate);
    }


    /**
     * Calls the session's setStable directly. On the level-0 GL path, that flag becomes
     * setExternalOes at the next start.
     */
    public void setAudioEnabled(boolean enabled) {
        manager.setStable(enabled);
    }


    /**
     * Stored as the session's record level; any value other than 100 forces its pause level to 0.
     */
    public void setPauseLevel(int pauseLevel) {
        manager.setRecordLevel(pauseLevel);
    }


    /**
     * Queued. On the record thread the value becomes the session's pause level, forced to 0 unless
     * the record level is 100.
     */
    public void setEncoderLevel(int level) {
        handler.obtainMessage(MSG_SET_ENCODER_LEVEL, level, 0).sendToTarget();
    }

    private void applyEncoderLevel(int level) {
        manager.setPauseLevel(level);
    }


    /**
     * Runs on the caller's thread and sets the session's encoder level, which picks the recorder
     * at the next start. Values other than 0, 1 or 2 throw IllegalArgumentException.
     */
    public void setRecordLevel(int recordLevel) {
        manager.setEncoderLevel(recordLevel);
    }


    /**
     * Sets the session's muted flag, which is handed to the AdvancedRecorder at the next start.
     */
    public void setStable(boolean stable) {
        manager.setMuted(stable);
    }

    /**
     * True from the moment the queued start is handled until a stop, discard or reported error or
     * stop clears the session's flag.
     */
    public boolean isRunning() {
        return manager.isRecording();
    }

    /**
     * Queued as MSG_SET_AUDIO_ENABLED with arg1 set to 1 for true, so it switches the session's
     * audio.
     */
    public void setMuted(boolean muted) {
        handler.obtainMessage(MSG_SET_AUDIO_ENABLED, muted ? 1 : 0, 0).sendToTarget();
    }

    private void applyAudioEnabled(boolean enabled) {
        manager.setAudioEnabled(enabled);
    }

    /**
     * The projection and the audio source travel together in one ProjectionRequest, because a
     * Message carries a single object.
     */
    public void startRecord(MediaProjection projection, AudioRecordWrapper audioRecord) {
        ProjectionRequest msg = new ProjectionRequest(projection, audioRecord);
        handler.obtainMessage(MSG_START_RECORD, msg).sendToTarget();
    }

    private void startRecordInternal(MediaProjection mp, AudioRecordWrapper audioRecord) {
        manager.startRecord(mp, audioRecord);
    }

    /**
     * Queues MSG_STOP_RECORD_REQUEST, whose handler ends the recording through the session's
     * normal stop.
     */
    public void start() {
        handler.obtainMessage(MSG_STOP_RECORD_REQUEST).sendToTarget();
    }


    private void stopRecordRequest() {
        manager.stop();
    }

    /**
     * Queued; on the record thread the session ends the recording through forceStop.
     */
    public void stop() {
        handler.obtainMessage(MSG_STOP_RECORD).sendToTarget();
    }

    private void stopInternal() {
        manager.forceStop();
    }

    /**
     * True only while a recording is live and paused.
     */
    public boolean isRecording() {
        return manager.isPaused();
    }

    /**
     * Ends the recording on the record thread and deletes its file; no file is reported.
     */
    public void discard() {
        handler.obtainMessage(MSG_DISCARD).sendToTarget();
    }

    public void pause() {
        handler.obtainMessage(MSG_PAUSE).sendToTarget();
    }

    private void pauseInternal() {
        manager.pause();
    }

    public void resume() {
        handler.obtainMessage(MSG_RESUME).sendToTarget();
    }

    private void resumeInternal() {
        manager.resume();
    }

    public void release() {
        // Drops all queued commands so that the release is the next message handled.
        handler.removeCallbacksAndMessages(null);
        handler.obtainMessage(MSG_RELEASE).sendToTarget();
    }

    private void releaseInternal() {
        manager.release();
        // Clears anything queued while the session was releasing, then ends the thread's looper.
        handler.removeCallbacksAndMessages(null);
        thread.quit();
    }

    public void addFrameListener(TimelineEffect listener) {
        manager.addFrameListener(listener);
    }


    public void clearFrameListeners() {
        manager.removeFrameListeners();
    }


    public void setStateListener(RecorderCallback listener) {
        manager.setStateListener(listener);
    }


    public void setProgressListener(RecorderTimeListener listener) {
        manager.setProgressListener(listener);
    }

    public void setFrameListener(RecorderFrameListener listener) {
        manager.setStartListener(listener);
    }

    public void setFormatListener(RecorderFormatListener formatListener) {
        manager.setFormatListener(formatListener);
    }

    public static interface RecorderCallback {
        public void onStarted();

        public void onError(String msg, long duration, Exception e);

        public void onStopped();

        public void onPaused();

        public void onResumed();
    }

    public static interface RecorderTimeListener {
        public void onProgress(long duration);
    }


    public static interface RecorderFormatListener {
        public void onFormat(MediaFormat format, boolean isAudio);
    }

    public static interface RecorderFrameListener {
    }

    /**
     * Pairs the two start arguments for MSG_START_RECORD.
     */
    static class ProjectionRequest {

        public ProjectionRequest(MediaProjection pr, AudioRecordWrapper audioRecord) {
            this.projection = pr;
            this.audioRecord = audioRecord;
        }

        public MediaProjection projection;
        public AudioRecordWrapper audioRecord;
    }


}
