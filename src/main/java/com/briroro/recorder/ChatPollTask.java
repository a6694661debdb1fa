package com.briroro.recorder;

/**
 * Chat polling for a platform; the fetch and process steps are empty here.
 */
public abstract class ChatPollTask extends PollingTask<ChatListCallback> {
    public abstract String getFormattedCount();

    @Override
    protected void fetchData() {

    }

    @Override
    protected void processData() {

    }
}
