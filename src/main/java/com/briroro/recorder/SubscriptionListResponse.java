/*
 * Gson model of one page of subscription items, with the token for the next page.
 */
package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SubscriptionListResponse {

    @SerializedName("nextPageToken")
    public String nextPageToken;

    @SerializedName("items")
    public List<SubscriptionItem> items;
}
