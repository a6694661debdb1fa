/*
 * Posts a logout with the given token in the bduss header, using the shared request flow that
 * ensures a token is stored first.
 */
package com.briroro.recorder;

import retrofit2.Call;

public class LogoutRequest extends GeneralRequest<BaseResponse> {
    private String bduss;
    public LogoutRequest(Callback<BaseResponse> callback, String bduss) {
        super(callback);
        this.bduss = bduss;
    }

    @Override
    protected Call<BaseResponse> createCall() {
        return ApiClient.getService(UserApi.class).logout(bduss);
    }
}
