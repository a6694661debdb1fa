/*
 * Gson model of a subscriber count read from the "subcribeCount" key; hasSubscriberCount requires
 * a success status and a result.
 */
package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

public class SubscriberCountResponse extends BaseResponse {

    public static class SubscriberCount extends BaseResult {
        @SerializedName("subcribeCount")
        public int subscribeCount;
    }

    @SerializedName("result")
    public SubscriberCount result;

    public boolean hasSubscriberCount() {
        return isSuccess() && result != null;
    }
}
