/*
 * Gson model of one chat message: its id, the author's channel id and display name, and a snippet
 * holding the type, chat id, display text and optional text-message details.
 */
package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

public class LiveChatMessage {

    public static final class ChatAuthor {

        @SerializedName("channelId")
        public String channelId;

        @SerializedName("displayName")
        public String displayName;
    }

    public static final class ChatSnippet {

        public static final class TextMessageDetails {

            @SerializedName("messageText")
            public String messageText;
        }

        @SerializedName("type")
        public String type;

        @SerializedName("liveChatId")
        public String liveChatId;

        @SerializedName("displayMessage")
        public String displayMessage;

        /**
         * Nested object that is null when the JSON omits it, so check it before reading
         * messageText.
         */
        @SerializedName("textMessageDetails")
        public TextMessageDetails textMessageDetails;
    }

    @SerializedName("snippet")
    public ChatSnippet snippet;

    @SerializedName("id")
    public String id;

    @SerializedName("authorDetails")
    public ChatAuthor authorDetails;
}
