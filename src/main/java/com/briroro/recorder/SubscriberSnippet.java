package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

/**
 * Both fields are null when their keys are absent.
 */
public class SubscriberSnippet {

    @SerializedName(a = "channelId")
    public String channelId;

    @SerializedName(a = "title")
    public String title;
}
