/*
 * Fetches the donation ranking through the shared request flow, passing the stored interval
 * unchanged as the leftInterval query value on each attempt.
 */
package com.briroro.recorder;

import retrofit2.Call;

public class DonateRankRequest extends GeneralRequest<DonationListResponse> {
    private int interval;
    public DonateRankRequest(Callback<DonationListResponse> callback, int interval) {
        super(callback);
        this.interval = interval;
    }

    @Override
    protected Call<DonationListResponse> createCall() {
        return ApiClient.getService(UserApi.class).getDonateRank(interval);
    }
}
