/*
 * Gson model that maps the JSON keys channelId and userName to public string fields.
 */
package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

public class LiveChannelInfo {
    @SerializedName("channelId")
    public String channelId;
    @SerializedName("userName")
    public String userName;
}
