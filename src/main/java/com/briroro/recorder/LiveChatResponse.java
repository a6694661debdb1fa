/*
 * Gson model of one page of chat messages within the status envelope; nextPageToken is kept as
 * received for paging.
 */
package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LiveChatResponse extends BaseResponse {


    public static class LiveChatPage extends BaseResult {

        @SerializedName("nextPageToken")
        public String nextPageToken;

        @SerializedName("items")
        public List<LiveChatMessage> items;
    }

    @SerializedName("result")
    public LiveChatPage result;
}
