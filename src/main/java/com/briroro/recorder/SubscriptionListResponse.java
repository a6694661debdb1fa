package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SubscriptionListResponse {

    /**
     * Null when the payload has no "nextPageToken" key.
     */
    @SerializedName(a = "nextPageToken")
    public String nextPageToken;

    @SerializedName(a = "items")
    public List<SubscriptionItem> items;
}
