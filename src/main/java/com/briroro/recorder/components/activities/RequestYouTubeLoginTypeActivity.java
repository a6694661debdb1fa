/*
 * Shows a centered spinner while it asks the server, through the UserApi service, for Google login
 * info tied to a type string. It then passes the clientId, redirectUri and type to a
 * LoginTypeCallback and closes itself. start stores the callback in a static field and launches
 * the screen, and onCreate reads the "type" extra and sends the request. Each response path hides
 * the spinner and finishes the screen before it reports. A missing or invalid body and a transport
 * failure both report failure code 1014.
 */
package com.briroro.recorder.components.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.ApiClient;
import com.briroro.recorder.OAuthResponse;
import com.briroro.recorder.QuitBroadcastActivity;
import com.briroro.recorder.UserApi;
import com.briroro.recorder.YouTubeLoginManager;

/**
 * 携带 type 参数启动，在该界面中向服务器发送请求，获得 clientId, redirectUri, type
 */
public class RequestYouTubeLoginTypeActivity extends QuitBroadcastActivity {

    /**
     * 登录结果的回调
     */
    private static YouTubeLoginManager.LoginTypeCallback loginListener;

    /**
     * 等待服务器响应的界面
     */
    private ProgressBar mProgressBar;

    /**
     * 启动 Activity 请求登录
     *
     * @param context  Context 对象
     * @param type     向服务器发送的 type 参数
     * @param listener 请求的回调监听器
     */
    public static void start(Context context, String type, YouTubeLoginManager.LoginTypeCallback listener) {
        // The callback is kept in a static field so onCreate can pick it up. A second start call
        // made before the first screen's onCreate runs replaces it, and the earlier caller is then
        // never notified.
        loginListener = listener;
        Intent intent = new Intent(context, RequestYouTubeLoginTypeActivity.class);
        intent.putExtra("type", type);
        // NEW_TASK lets this be started from a non-Activity context such as an application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The spinner becomes the whole content view. It is sized from a dimension resource and
        // centered by its FrameLayout gravity.
        mProgressBar = onShow();
        setContentView(mProgressBar);
        mProgressBar.setVisibility(View.VISIBLE);

        // With no Intent, the request is still sent, with a null type.
        requestLogin(getIntent() != null ? getIntent().getStringExtra("type") : null, loginListener);
    }

    private ProgressBar onShow() {
        ProgressBar progressBar = new ProgressBar(this);
        int size = getResources().getDimensionPixelSize(R.dimen.fenix_platform_login_loading_size);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(params);
        return progressBar;
    }

    /**
     * 向服务器请求参数
     *
     * @param type     向服务器发送的 type 参数
     * @param listener 登录结果的监听器
     */
    private void requestLogin(String type, final YouTubeLoginManager.LoginTypeCallback listener) {

        ApiClient.getService(UserApi.class)
                .getGoogleLoginInfo(type)
                .enqueue(new retrofit2.Callback<OAuthResponse>() {
                    @Override
                    public void onResponse(retrofit2.Call<OAuthResponse> call, retrofit2.Response<OAuthResponse> response) {
                        // A response that arrives after the screen is finishing or destroyed is
                        // dropped, and the listener is then never called.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }

                        // onHide finishes the screen before the listener runs, so the callback
                        // fires while this screen is already closing.
                        onHide();
                        OAuthResponse mResp = response.body();
                        // A null body, which Retrofit returns for non-2xx responses, is treated
                        // the same as an invalid one.
                        if (mResp != null && mResp.isValid()) {
                            if (listener != null) {
                                listener.onSuccess(mResp.getClientId(), mResp.getRedirectUri(), mResp.getType());
                            }
                        } else {
                            if (listener != null) {
                                // This is the same code the transport failure uses, so callers
                                // cannot tell the two cases apart.
                                listener.onFailure(1014);
                            }
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<OAuthResponse> call, Throwable throwable) {
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }

                        onHide();
                        if (listener != null) {
                            listener.onFailure(1014);
                        }
                    }
                });
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    @Override
    public String getAffinity() {
        return "requestLoginType";
    }

    /**
     * Runs once per request, from whichever Retrofit callback fires. It must run after onCreate
     * has set mProgressBar.
     */
    private void onHide() {
        mProgressBar.setVisibility(View.GONE);
        finish();
    }
}
