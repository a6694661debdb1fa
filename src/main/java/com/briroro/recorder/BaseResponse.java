/*
 * Common envelope for server replies: Gson reads ret, code and message, and subclasses add their
 * own result field and reuse isSuccess.
 */
package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BaseResponse {

    /**
     * Shared no-op callback for calls whose reply is ignored.
     */
    public static Callback<BaseResponse> callback = new Callback<BaseResponse>() {
        @Override
        public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {

        }

        @Override
        public void onFailure(Call<BaseResponse> call, Throwable t) {

        }
    };

    public static class BaseResult {
    }

    @SerializedName("ret")
    public int ret;

    @SerializedName("code")
    public int code;

    @SerializedName("message")
    public String message;

    public boolean isSuccess() {
        // Either field equal to 200 counts as success, so a reply carrying only one of them still
        // passes.
        return code == 200 || ret == 200;
    }

    public boolean isBadBduss() {
        // Both conditions are required; a 401 with any other message returns false.
        return code == 401 && "bad bduss".equals(message);
    }
}
