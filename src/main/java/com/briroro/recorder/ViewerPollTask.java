package com.briroro.recorder;

/**
 * Viewer and like polling for a platform; the fetch and process steps are empty here.
 */
public abstract class ViewerPollTask extends PollingTask<ProgressCallback> {
    public abstract String getFormattedCount();

    @Override
    protected void fetchData() {

    }

    @Override
    protected void processData() {

    }
}
