/*
 * Sends the account's donation on/off switch through the shared request flow, encoding the flag as
 * 1 or 0 in the update form.
 */
package com.briroro.recorder;

import retrofit2.Call;

public class DonatableUpdateRequest extends GeneralRequest<PaypalAccountResponse> {
    private boolean donatable;
    public DonatableUpdateRequest(Callback<PaypalAccountResponse> callback, boolean donatable) {
        super(callback);
        this.donatable = donatable;
    }

    @Override
    protected Call<PaypalAccountResponse> createCall() {
        return ApiClient.getService(UserApi.class).updateDonatable(donatable ? 1 : 0);
    }
}
