/*
 * Bridges the shared RecordManager to a simple listener that receives an integer status and a
 * formatted elapsed-time string. setListener fetches the manager on first use, subscribes the two
 * callbacks and pushes the current status and duration right away. After that, recorder events
 * update the listener as they happen. release unsubscribes the callbacks and drops the manager, so
 * calling setListener again repeats the first-use setup.
 */
package com.briroro.recorder;

public class RecordStatusPresenter {

    public interface RecordStatusListener {
        void onStatusChanged(int status);
        void onDurationChanged(String duration);
    }

    private RecordManager recordManager;
    private RecordStatusListener listener;

    /**
     * A null listener still registers both callbacks; the null checks below only suppress the
     * reports.
     */
    public void setListener(RecordStatusListener l) {
        listener = l;
        if (recordManager == null) {
            recordManager = RecordManager.getInstance(FenixRecorderApplication.getAppContext());
            // The save name is set only when the manager is first fetched.
            recordManager.setSaveName("home_record");
        }
        recordManager.addListener(recorderCallback);
        recordManager.addElapsedListener(timeCallback);
        if (listener != null) {
            // maps the recorder state to the status reported to the listener
            int recorderStatus = recordManager.getState();
            // Recorder states map to the codes the callbacks send: 3 gives 1 (as
            // onCountdownStart), 4 gives 3 (as onRecordingBegin), 5 or 6 gives 2 (as onStart), and
            // 1 gives 0 (as onStop). Any other state reports no status, but the duration below is
            // still sent.
            if (recorderStatus == 3) {
                listener.onStatusChanged(1);
            } else if (recorderStatus == 4) {
                listener.onStatusChanged(3);
            } else if (recorderStatus == 5 || recorderStatus == 6) {
                listener.onStatusChanged(2);
            } else if (recorderStatus == 1) {
                listener.onStatusChanged(0);
            }
            String elapsedTime = TimeFormatUtil.formatDuration(recordManager.getElapsedTime());
            listener.onDurationChanged(elapsedTime);
        }
    }

    /**
     * Despite its name, this calls stopRecord, and resumeRecording calls startRecord. Before
     * setListener or after release, both do nothing.
     */
    public void pauseRecording() {
        if (recordManager != null) {
            recordManager.stopRecord();
        }
    }

    public void resumeRecording() {
        if (recordManager != null) {
            recordManager.startRecord();
        }
    }

    /**
     * The listener field is kept, but with both callbacks removed, the manager no longer reaches
     * it.
     */
    public void release() {
        if (recordManager != null) {
            recordManager.removeListener(recorderCallback);
            recordManager.removeElapsedListener(timeCallback);
        }
        recordManager = null;
    }

    private RecordManager.RecordStateListener recorderCallback = new RecordManager.RecordStateListener() {

        @Override
        public void onPreparing() {}

        @Override
        public void onCountdownStart() {
            if (listener != null) {
                listener.onStatusChanged(1);
            }
        }

        @Override
        public void onStart() {
            if (listener != null) {
                listener.onStatusChanged(2);
            }
        }

        @Override
        public void onRecordingBegin() {
            if (listener != null) {
                listener.onStatusChanged(3);
            }
        }

        @Override
        public void onPause() {}

        @Override
        public void onResume() {}

        // Both stop and finish report 0, whatever the record state or error.
        @Override
        public void onStop(int recordState, String savePath, long totalDurationInMillis, Exception error) {
            if (listener != null) {
                listener.onStatusChanged(0);
            }
        }

        @Override
        public void onRotate(int recordOrientation) {}

        @Override
        public void onFinish() {
            if (listener != null) {
                listener.onStatusChanged(0);
            }
        }

        @Override
        public void onResult(int count) {
        }
    };

    /**
     * Formats each elapsed tick the same way setListener formats the initial duration.
     */
    private RecordManager.ElapsedListener timeCallback = new RecordManager.ElapsedListener() {
        @Override
        public void onElapsed(long currentElapsedTime) {
            String time = TimeFormatUtil.formatDuration(currentElapsedTime);
            if (listener != null) {
                listener.onDurationChanged(time);
            }
        }
    };
}
