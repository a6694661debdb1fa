package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

public class LiveChatMessage {

    public static final class ChatAuthor {

        @SerializedName(a = "channelId")
        public String channelId;

        @SerializedName(a = "displayName")
        public String displayName;
    }

    public static final class ChatSnippet {

        public static final class TextMessageDetails {

            @SerializedName(a = "messageText")
            public String messageText;
        }

        @SerializedName(a = "type")
        public String type;

        @SerializedName(a = "liveChatId")
        public String liveChatId;

        @SerializedName(a = "displayMessage")
        public String displayMessage;

        /**
         * Null when the key is absent; check it before reading messageText.
         */
        @SerializedName(a = "textMessageDetails")
        public TextMessageDetails textMessageDetails;
    }

    /**
     * snippet and authorDetails are null when their keys are absent.
     */
    @SerializedName(a = "snippet")
    public ChatSnippet snippet;

    @SerializedName(a = "id")
    public String id;

    @SerializedName(a = "authorDetails")
    public ChatAuthor authorDetails;
}
