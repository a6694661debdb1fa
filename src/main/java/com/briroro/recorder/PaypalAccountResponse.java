/*
 * Gson model of a payout account within the status envelope: user id, account type, email, minimum
 * reward, donate URL and a donatable flag.
 */
package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

public class PaypalAccountResponse extends BaseResponse {

    public static class PaypalAccount extends BaseResult {

        /**
         * Parsed as a long, so a fractional JSON number such as 2.5 makes Gson fail to parse the
         * reply.
         */
        @SerializedName("minRewardAmountFloat")
        public long minRewardAmountFloat;

        @SerializedName("tpType")
        public String tpType;

        @SerializedName("donateUrl")
        public String donateUrl;

        @SerializedName("email")
        public String email;

        @SerializedName("donatable")
        public int donatable;

        @SerializedName("userId")
        public String userId;

        /**
         * True only when donatable is 1; any other value, including a missing field, gives false.
         */
        public boolean isDonatable() {
            return donatable == 1;
        }

        /**
         * The output labels tpType as accountType and minRewardAmountFloat as minRewardAmount.
         */
        @Override
        public String toString() {
            return "PaypalInfo{" +
                    "userId='" + userId + '\'' +
                    ", accountType='" + tpType + '\'' +
                    ", email='" + email + '\'' +
                    ", minRewardAmount=" + minRewardAmountFloat +
                    ", donateUrl='" + donateUrl + '\'' +
                    '}';
        }
    }

    @SerializedName("result")
    public PaypalAccount result;
}
