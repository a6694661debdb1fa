/*
 * Gson model of a minimum-reward range with left and right bounds; hasRewardRange accepts it only
 * with a success status and a non-empty range.
 */
package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

public class PaypalRewardResponse extends BaseResponse {

    public static class PaypalRewardRange extends BaseResult {

        @SerializedName("minRewardScopeLeft")
        public long minRewardScopeLeft;

        @SerializedName("minRewardScopeRight")
        public long minRewardScopeRight;

        /**
         * The check is strictly greater-than: left 5 and right 10 is valid, while 10 and 10 is
         * not. Missing fields leave both bounds at 0, which also fails.
         */
        public boolean isRangeValid() {
            return minRewardScopeRight > minRewardScopeLeft;
        }

        @Override
        public String toString() {
            return "PaypalInfo{" +
                    "minRewardScopeLeft='" + minRewardScopeLeft + '\'' +
                    "minRewardScopeRight='" + minRewardScopeRight + '\'' +
                    '}';
        }
    }

    @SerializedName("result")
    public PaypalRewardRange result;

    public boolean hasRewardRange() {
        return isSuccess() && result != null && result.isRangeValid();
    }
}
