/*
 * Gson model of schedule entries inside the status envelope. Each entry pairs item and source ids
 * with start and end times and a target user type, and a top-level serverTime is read beside the
 * result.
 */
package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ScheduleResponse extends BaseResponse {
    @SerializedName("result")
    public List<ScheduleEntry> result;
    @SerializedName("serverTime")
    public long serverTime;

    public static class ScheduleEntry {
        @SerializedName("itemId")
        public String itemId;
        @SerializedName("sourceId")
        public String sourceId;
        @SerializedName("startTime")
        public long startTime;
        @SerializedName("endTime")
        public long endTime;
        @SerializedName("targetUserType")
        public int targetUserType;
    }
}
