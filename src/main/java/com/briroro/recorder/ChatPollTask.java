package com.briroro.recorder;

/**
 * Chat polling for a named platform; the fetch and process steps are empty here.
 */
public abstract class ChatPollTask extends PollingTask<ChatListCallback> {
    public abstract String getPlatformName();

    @Override
    protected void fetchData() {

    }

    @Override
    protected void processData() {

    }
}
