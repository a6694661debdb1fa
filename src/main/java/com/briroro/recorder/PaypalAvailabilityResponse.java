package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

public class PaypalAvailabilityResponse extends BaseResponse {

    public static class PaypalAvailability {
        /**
         * Reads as false when the key is absent.
         */
        @SerializedName(a = "paypalAvailable")
        public boolean paypalAvailable;
    }

    @SerializedName(a = "result")
    public PaypalAvailability result;
}
