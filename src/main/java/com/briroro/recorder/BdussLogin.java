package com.briroro.recorder;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The app's session on the maker's account server ("bduss"): signing in with a Google code, and
 * refreshing the session with the stored open id. The session and token are kept in
 * LiveToolsSettings and LoginSessionManager.
 */
public final class BdussLogin {
    private BdussLogin() {
    }

    /** Result of a background session request. */
    public interface Callback {
        void onSuccess();

        void onFailure(String message);
    }

    /** Result of a sign-in or refresh screen. */
    public interface LoginCallback {
        void onSuccess();

        void onCancel();

        void onError(String error);
    }

    private static Context context() {
        return FenixRecorderApplication.getAppContext();
    }

    public static boolean hasBduss() {
        return !TextUtils.isEmpty(LiveToolsSettings.getInstance(context()).getSsudb());
    }

    /**
     * True for a bduss left from an earlier sign-in: a sign-in keeps its bduss as the session's
     * refresh token too (see apply), so a bduss that the current session doesn't carry is stale.
     */
    public static boolean isLoggedIn() {
        LiveToolsSettings settings = LiveToolsSettings.getInstance(context());
        return hasBduss() && !TextUtils.equals(settings.getSsudb(), settings.getRefreshToken());
    }

    /** Keeps a good reply's session; false when the reply carries none. */
    private static boolean apply(AuthResponse response) {
        if (response == null || !response.hasCredentials()) {
            return false;
        }
        AuthResponse.AuthData data = response.result;
        LiveToolsSettings settings = LiveToolsSettings.getInstance(context());
        settings.setSsudb(data.bduss);
        if (!TextUtils.isEmpty(data.openId)) {
            settings.setOpenId(data.openId);
        }
        LoginSessionManager.getInstance().saveSession(data.accessToken, data.bduss,
                SystemClock.elapsedRealtime() + data.expiresIn * 1000);
        return true;
    }

    private static void enqueue(Call<AuthResponse> call, final LoginCallback callback) {
        call.enqueue(new retrofit2.Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> c, Response<AuthResponse> response) {
                if (apply(response.body())) {
                    callback.onSuccess();
                } else {
                    callback.onError("BDUSS_NoCredentials");
                }
            }

            @Override
            public void onFailure(Call<AuthResponse> c, Throwable t) {
                callback.onError(String.valueOf(t.getMessage()));
            }
        });
    }

    /** Signs in with the Google server auth code. */
    public static void login(String code, String clientId, LoginCallback callback) {
        enqueue(ApiClient.getService(UserApi.class).loginWithGoogle(code, clientId), callback);
    }

    /** Renews the session for the stored open id. */
    public static void refresh(LoginCallback callback) {
        String openId = LiveToolsSettings.getInstance(context()).getOpenId();
        if (TextUtils.isEmpty(openId)) {
            callback.onCancel();
            return;
        }
        enqueue(ApiClient.getService(UserApi.class).refreshGoogleToken(openId), callback);
    }

    /** The same renewal on the calling thread; true when a new session was stored. */
    public static boolean refreshTokenSync() {
        String openId = LiveToolsSettings.getInstance(context()).getOpenId();
        if (TextUtils.isEmpty(openId)) {
            return false;
        }
        try {
            return apply(ApiClient.getService(UserApi.class).refreshGoogleToken(openId).execute().body());
        } catch (IOException | RuntimeException e) {
            Logger.warn("BdussLogin", "refresh: " + e);
            return false;
        }
    }
}
