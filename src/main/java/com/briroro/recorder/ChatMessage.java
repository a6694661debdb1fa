package com.briroro.recorder;

import android.text.TextUtils;

import java.util.Arrays;

public class ChatMessage {
    public String authorName;
    public String content;
    public String authorChannelId;
    public String messageId;
    public int order;
    public int priority = 1;
    public boolean visible = true;

    /**
     * Two messages are equal when the id, author channel id, author name and content match. Order,
     * priority and visible are ignored.
     */
    @Override
    public boolean equals(Object o) {
        ChatMessage message = (ChatMessage) o;
        return TextUtils.equals(message.messageId, messageId)
                && TextUtils.equals(message.authorChannelId, authorChannelId)
                && TextUtils.equals(message.authorName, authorName)
                && TextUtils.equals(message.content, content);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {messageId, authorChannelId, authorName, content});
    }
}
