/*
 * Defers opening the merge preview screen: prepareLaunch captures the timeline and indices in a
 * stored action, and runPendingLaunch later runs it with the activity and callback given at
 * construction.
 */
package com.briroro.recorder;

import android.app.Activity;

import com.briroro.recorder.components.activities.MergeVideoAndImagePreviewActivity;

/**
 * Handles preparation and launch of MergeVideoAndImagePreviewActivity.
 */
public class MergePreviewLauncher {
    private Activity activity;
    private Runnable callback;
    private String source;
    /**
     * Null until prepareLaunch is first called; each later call replaces it.
     */
    private Runnable pendingAction;

    public MergePreviewLauncher(Activity activity, Runnable callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    /**
     * Store pending launch action to be run later.
     */
    public void prepareLaunch(Timeline timeline, int previewIndex,
                               int selectId, PreviewContract previewContract) {
        // The source field is read when the action runs, not here, so a setSource call after this
        // still changes the launch.
        pendingAction = () -> {
            launchPreview(timeline, previewIndex, selectId, previewContract);
        };
    }

    private void launchPreview(Timeline timeline, int previewIndex,
                                int selectId, PreviewContract previewContract) {
        MergeVideoAndImagePreviewActivity.start(activity, callback, timeline, previewIndex,
                selectId, source, previewContract);
    }

    /**
     * Execute the pending launch action if any.
     */
    public void runPendingLaunch() {
        // Does nothing before prepareLaunch; the action is kept after running, so calling again
        // launches again with the same arguments.
        if (pendingAction != null) {
            pendingAction.run();
        }
    }
}
