/*
 * Requests PayPal unbinding through a parameterless GET, using the shared request flow and its
 * token refresh on a bad-token reply.
 */
package com.briroro.recorder;

import retrofit2.Call;

public class UnbindPaypalRequest extends GeneralRequest<BaseResponse> {

    public UnbindPaypalRequest(Callback<BaseResponse> callback) {
        super(callback);
    }

    @Override
    protected Call<BaseResponse> createCall() {
        return ApiClient.getService(UserApi.class).unbindPaypal();
    }
}
