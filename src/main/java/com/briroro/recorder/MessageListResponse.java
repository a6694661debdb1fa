/*
 * Gson model of timed messages read from "result". Each message has a timestamp, a name and a
 * text, and messages are ordered by timestamp through Comparable.
 */
package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MessageListResponse {

    /**
     * Shared no-op callback for calls whose reply is ignored.
     */
    public static Callback<MessageListResponse> callback = new Callback<MessageListResponse>() {
        @Override
        public void onResponse(Call<MessageListResponse> call, Response<MessageListResponse> response) {

        }

        @Override
        public void onFailure(Call<MessageListResponse> call, Throwable t) {

        }
    };

    /**
     * Declared as an inner class, so each instance is tied to an enclosing MessageListResponse; it
     * implements the raw Comparable type.
     */
    public class TimedMessage implements Comparable {
        /**
         * Compares the timestamps directly instead of subtracting them, so large gaps cannot
         * overflow an int. For example, 5 against 9 gives -1, 9 against 5 gives 1, and equal
         * values give 0.
         */
        public int compareWith(TimedMessage other) {
            long ownTimestamp = this.timestamp;
            long otherTimestamp = other.timestamp;
            if (ownTimestamp == otherTimestamp) {
                return 0;
            } else {
                return ownTimestamp > otherTimestamp ? 1 : -1;
            }
        }

        @Override
        public int compareTo(Object other) {
            // The cast throws ClassCastException for a non-TimedMessage argument, and compareWith
            // throws NullPointerException on null.
            return this.compareWith((TimedMessage) other);
        }

        @SerializedName("timestamp")
        public long timestamp;
        @SerializedName("name")
        public String name;
        @SerializedName("message")
        public String message;
    }

    @SerializedName("result")
    public List<TimedMessage> messages;
}
