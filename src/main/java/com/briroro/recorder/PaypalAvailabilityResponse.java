/*
 * Gson model whose result holds a single flag read from "paypalAvailable", under the status
 * envelope.
 */
package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

public class PaypalAvailabilityResponse extends BaseResponse {

    public static class PaypalAvailability {
        @SerializedName("paypalAvailable")
        public boolean paypalAvailable;
    }

    @SerializedName("result")
    public PaypalAvailability result;
}
