package com.briroro.recorder;

/**
 * A RecordManager listener for callers that follow only start, stop, pause, resume and cancel. A
 * discarded recording ends in onFinish, which arrives here as onRecordCancel; the other state
 * changes are ignored.
 */
public abstract class RecordCallback implements RecordManager.RecordStateListener {

    public abstract void onRecordStart();

    public abstract void onRecordStop(int stopReason, String path, long duration, Exception error);

    public abstract void onRecordPause();

    public abstract void onRecordResume();

    public abstract void onRecordCancel();

    @Override
    public void onStart() {
        onRecordStart();
    }

    @Override
    public void onStop(int stopReason, String path, long duration, Exception error) {
        onRecordStop(stopReason, path, duration, error);
    }

    @Override
    public void onPause() {
        onRecordPause();
    }

    @Override
    public void onResume() {
        onRecordResume();
    }

    @Override
    public void onFinish() {
        onRecordCancel();
    }

    @Override
    public void onResult(int result) {
    }

    @Override
    public void onRotate(int rotation) {
    }

    @Override
    public void onPreparing() {
    }

    @Override
    public void onCountdownStart() {
    }

    @Override
    public void onRecordingBegin() {
    }
}
