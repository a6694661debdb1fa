package com.briroro.recorder;

import android.text.TextUtils;

import java.util.Arrays;

public class ChatMessage {
    public String authorName;
    public String content;
    public String text;
    public String messageId;
    public int order;
    public int priority = 1;
    public boolean visible = true;

    /**
     * Two messages are equal when the id, text, author name and content match. Order, priority and
     * visible are ignored.
     */
    @Override
    public boolean equals(Object o) {
        ChatMessage message = (ChatMessage) o;
        return TextUtils.equals(message.messageId, messageId)
                && TextUtils.equals(message.text, text)
                && TextUtils.equals(message.authorName, authorName)
                && TextUtils.equals(message.content, content);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {messageId, text, authorName, content});
    }
}
