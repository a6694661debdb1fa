package com.briroro.recorder;

public class UnbindPaypalRequest extends GeneralRequest<BaseResponse> {

    public UnbindPaypalRequest(Callback<BaseResponse> callback) {
        super(callback);
    }

    @Override
    protected retrofit2.Call<BaseResponse> createCall() {
        // No parameters. Login handling comes from GeneralRequest.
        return ApiClient.getService(UserApi.class).unbindPaypal();
    }
}
