/*
 * Gson model of a subscriber's channel id and title.
 */
package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

public class SubscriberSnippet {

    @SerializedName("channelId")
    public String channelId;

    @SerializedName("title")
    public String title;
}
