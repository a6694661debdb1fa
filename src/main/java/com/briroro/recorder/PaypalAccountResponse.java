package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

public class PaypalAccountResponse extends BaseResponse {

    public static class PaypalAccount extends BaseResult {

        /**
         * Declared long, so it holds only whole numbers.
         */
        @SerializedName(a = "minRewardAmountFloat")
        public long minRewardAmountFloat;

        @SerializedName(a = "tpType")
        public String tpType;

        @SerializedName(a = "donateUrl")
        public String donateUrl;

        @SerializedName(a = "email")
        public String email;

        @SerializedName(a = "donatable")
        public int donatable;

        @SerializedName(a = "userId")
        public String userId;

        /**
         * Only the value 1 counts as donatable.
         */
        public boolean isDonatable() {
            return donatable == 1;
        }

        @Override
        public String toString() {
            // tpType is printed under the label accountType. email and userId are included in the
            // output.
            return "PaypalInfo{" +
                    "userId='" + userId + '\'' +
                    ", accountType='" + tpType + '\'' +
                    ", email='" + email + '\'' +
                    ", minRewardAmount=" + minRewardAmountFloat +
                    ", donateUrl='" + donateUrl + '\'' +
                    '}';
        }
    }

    @SerializedName(a = "result")
    public PaypalAccount result;
}
