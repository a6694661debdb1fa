/*
 * Runs one API call with login handling. execute reports onStart, then either enqueues the
 * subclass's call or first fetches a token when none is stored. ResponseHandler inspects each
 * reply: a bad-token reply on a first attempt triggers a token refresh and a resend marked failed,
 * so the resend cannot trigger another refresh. Results reach the Callback through onSuccess or
 * onFailure, which also clear busy. A missing body goes to the callback directly.
 */
package com.briroro.recorder;

import android.text.TextUtils;
import retrofit2.Call;
import retrofit2.Response;

/**
 * 发送请求，并处理BDUSS失效、重试一次的通用模块。
 */
public abstract class GeneralRequest<T extends BaseResponse> {

    /**
     * onStart runs synchronously inside execute, before any network work; the other two report the
     * outcome.
     */
    public abstract static class Callback<N extends BaseResponse> {
        protected void onStart() {
        }

        public abstract void onSuccess(N response);

        public abstract void onFailure(String message);
    }
    private final Callback<T> callback;
    /**
     * Set on every send and cleared by the two result helpers.
     */
    private boolean busy;

    public GeneralRequest(Callback<T> callback) {
        this.busy = false;
        this.callback = callback;
    }

    /**
     * Called once per attempt; a Retrofit Call can be enqueued only once, so each resend needs a
     * new call object.
     */
    protected abstract Call<T> createCall();

    public void execute() {
        busy = true;
        if (callback != null) {
            callback.onStart();
        }
        // Without a stored token nothing is sent yet; the token is fetched first and the call then
        // goes out with failed set.
        if (isLoggedIn()) {
            Call<T> call = createCall();
            call.enqueue(new ResponseHandler(false));
        } else {
            handleLoginRequired();
        }
    }

    public void handleLoginRequired() {
        busy = true;
        requestBduss();
    }

    /**
     * Resends with failed false, so one more bad-token reply may still start a token refresh.
     */
    public void retry() {
        sendRequest(false);
    }

    private void sendRequest(boolean failed) {
        busy = true;
        Call<T> call = createCall();
        call.enqueue(new ResponseHandler(failed));
    }

    protected boolean isLoggedIn() {
        return BdussLogin.hasBduss();
    }

    protected void requestBduss() {
        LiveToolsSettings settings = LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext());
        // Blanks the stored setting before the requester fetches a replacement.
        settings.setSsudb("");
        BdussRequester.request(new BdussLogin.Callback() {
            @Override
            public void onSuccess() {
                // failed is true, so this resend cannot start another refresh.
                sendRequest(true);
            }

            @Override
            public void onFailure(String message) {
                GeneralRequest.this.onFailure("request bduss failed:" + message);
            }
        });
    }

    class ResponseHandler implements retrofit2.Callback<T> {
        /**
         * True when this attempt already follows a token refresh.
         */
        boolean failed;
        ResponseHandler(boolean failed) {
            this.failed = failed;
        }
        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            T resp = response.body();
            // Retrofit leaves the body null for non-2xx replies; this path skips logging and
            // leaves busy set.
            if (resp == null) {
                if (callback != null) {
                    callback.onFailure("body is null");
                }
                return;
            }
            // On the resend, the same bad-token reply falls through to the normal success or
            // failure check instead of looping.
            if (resp.isBadBduss() && !failed) {
                requestBduss();
                return;
            }
            if (resp.isSuccess()) {
                onSuccess(resp);
            } else {
                GeneralRequest.this.onFailure(resp.message);
            }
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            // Transport errors such as timeouts arrive here; a null or empty message becomes
            // Unknown.
            String message = TextUtils.isEmpty(t.getMessage()) ? "Unknown" : t.getMessage();
            GeneralRequest.this.onFailure(message);
        }
    }
    /**
     * Common failure exit, overridable; token-request failures also come through here, prefixed
     * with their reason.
     */
    protected void onFailure(String message) {
        Logger.debug("GeneralRequest", message);
        if (callback != null) {
            callback.onFailure(message);
        }
        busy = false;
    }

    private void onSuccess(T response) {
        if (callback != null) {
            callback.onSuccess(response);
        }
        busy = false;
    }
}
