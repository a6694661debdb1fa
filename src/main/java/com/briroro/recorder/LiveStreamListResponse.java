/*
 * Gson wrapper for an "items" list of LiveStream records.
 */
package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LiveStreamListResponse {


    @SerializedName("items")
    public List<LiveStream> items;
}
