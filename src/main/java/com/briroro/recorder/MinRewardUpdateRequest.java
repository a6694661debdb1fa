/*
 * Sends the minimum reward amount as the minRewardAmountFloat form field of the user update
 * endpoint, through the shared request flow with its one login retry.
 */
package com.briroro.recorder;

import retrofit2.Call;

public class MinRewardUpdateRequest extends GeneralRequest<PaypalAccountResponse> {
    private long rewardAmount;
    public MinRewardUpdateRequest(Callback<PaypalAccountResponse> callback, long rewardAmount) {
        super(callback);
        this.rewardAmount = rewardAmount;
    }

    @Override
    protected Call<PaypalAccountResponse> createCall() {
        return ApiClient.getService(UserApi.class).updateMinRewardAmount(rewardAmount);
    }
}
