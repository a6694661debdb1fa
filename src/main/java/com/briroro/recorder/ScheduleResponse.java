package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A list of scheduled entries plus serverTime. Numeric fields read as 0 when their keys are
 * absent.
 */
public class ScheduleResponse extends BaseResponse {
    @SerializedName(a = "result")
    public List<ScheduleEntry> result;
    @SerializedName(a = "serverTime")
    public long serverTime;

    public static class ScheduleEntry {
        @SerializedName(a = "itemId")
        public String itemId;
        @SerializedName(a = "sourceId")
        public String sourceId;
        @SerializedName(a = "startTime")
        public long startTime;
        @SerializedName(a = "endTime")
        public long endTime;
        @SerializedName(a = "targetUserType")
        public int targetUserType;
    }
}
