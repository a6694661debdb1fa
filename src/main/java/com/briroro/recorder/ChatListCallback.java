/*
 * Callback for chat polling status, update codes and loaded message lists.
 */
package com.briroro.recorder;

import java.util.List;

public interface ChatListCallback {
    void onStatus(int status);

    void onUpdate(int code, int message);

    void onListLoaded(List<ChatMessage> messages);
}
