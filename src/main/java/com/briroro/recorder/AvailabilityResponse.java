/*
 * Gson model whose result holds a single available flag, alongside the inherited status fields.
 */
package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

public class AvailabilityResponse extends BaseResponse {

    public static class Availability {
        @SerializedName("available")
        public boolean available;
    }

    @SerializedName("result")
    public Availability result;
}
