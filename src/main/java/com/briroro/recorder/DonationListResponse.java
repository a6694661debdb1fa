/*
 * Gson model of a list of donations inside the status envelope, each with a float amount and the
 * sender's name.
 */
package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DonationListResponse extends BaseResponse {

    public static class Donation extends BaseResult {
        @SerializedName("amount")
        public float amount;
        @SerializedName("senderName")
        public String senderName;
    }

    @SerializedName("result")
    public List<Donation> result;
}
