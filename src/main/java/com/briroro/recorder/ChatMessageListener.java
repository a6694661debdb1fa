/*
 * Receives one loaded chat message, or an error code with its exception.
 */
package com.briroro.recorder;

public interface ChatMessageListener {
    void onLoaded(ChatMessage chatMessage);

    void onError(int errorCode, Exception error);
}
