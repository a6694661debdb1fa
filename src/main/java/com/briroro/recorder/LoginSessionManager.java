/*
 * Stores and reads the YouTube session across LiveSettings, LiveToolsSettings and AppSettings. The
 * class keeps no fields of its own. applyConfig writes a whole auth response, while saveSession
 * and saveYouTubeToken write parts of it later in the flow. isExpired compares the stored deadline
 * with the elapsed-realtime clock. clearSession resets the token fields that needsReauth and
 * isExpired read.
 */
package com.briroro.recorder;

import android.os.SystemClock;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

public class LoginSessionManager {

    /**
     * Only a weak reference is held, so the instance can be collected once no caller keeps it, and
     * getInstance then makes a new one. With no instance fields, every instance behaves the same.
     */
    private static final AtomicReference<WeakReference<LoginSessionManager>> instanceRef =
            new AtomicReference<>(new WeakReference<>(null));

    /**
     * The check and the set are separate steps, so concurrent callers may each get a distinct
     * instance. They share all their state through the settings singletons.
     */
    public static LoginSessionManager getInstance() {
        LoginSessionManager s = instanceRef.get().get();
        if (s == null) {
            s = new LoginSessionManager();
            instanceRef.set(new WeakReference<>(s));
        }
        return s;
    }

    /**
     * data.thumbMedium and data.userInfo must be non-null or this throws. Deadline and token expiry
     * are written twice, and data.expiresIn, written last, is the value that remains.
     */
    public void applyConfig(AuthResponse.AuthData data) {
        LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setAutoInitEnabled(data.includeRefreshToken);
        AppSettings.getInstance(FenixRecorderApplication.getAppContext()).setYouTubeUserName(data.loginEmail);
        AppSettings.getInstance(FenixRecorderApplication.getAppContext()).setYouTubeAvatarUrl(data.thumbMedium.url);
        LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setGoogleAccountToken(data.accessToken);
        LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setDeadline(data.expiresIn);
        LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setClientId(data.openId);
        LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setTokenExpiry(data.expiresIn);
        LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setDeadline(data.expiresIn);
        LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setTokenExpiry(data.expiresIn);
        // This bduss value is the refresh token that YouTubeLoginManager.needsReauth requires to
        // be non-empty.
        LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).setRefreshToken(data.bduss);
        LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).setAutoInitEnabled(data.includeRefreshToken);
        LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).setDeadline(data.expiresIn);
        LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).setOpenId(data.openId);
        LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).applyUserInfo(data.userInfo);
    }

    /**
     * The same deadline value is written both as the deadline and as the token expiry.
     */
    public void saveSession(String idToken, String refreshToken, long deadline) {
        LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setGoogleAccountToken(idToken);
        LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).setRefreshToken(refreshToken);
        LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setDeadline(deadline);
        LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setTokenExpiry(deadline);
    }

    public void saveYouTubeToken(ChannelAuthHelper.ChannelInfo bean) {
        AppSettings.getInstance(FenixRecorderApplication.getAppContext()).setYouTubeAvatarUrl(bean.getThumbnailUrl());
        LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setAccountId(bean.getChannelId());
        LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setLiveChatToken(bean.getTitle());
        LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).setChannelId(bean.getChannelId());
    }

    /**
     * The expiry is read as seconds (multiplied by 1000), and the deadline as elapsedRealtime
     * milliseconds. Example with expire 3600: a deadline 4,000,000 ms ahead gives 4,000,000 >
     * 3,600,000, so the token counts as expired. A deadline 30,000 ms in the past is still within
     * the 60-second grace, so it is not expired.
     */
    public boolean isExpired() {
        long expire = LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).getTokenExpiry();
        long dl = LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).getDeadline();
        long now = SystemClock.elapsedRealtime();

        if (dl - now > expire * 1000) {
            return true;
        } else if (dl < now - 60 * 1000) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A deadline of -60 makes the second check in isExpired true whenever the clock exceeds 59,940
     * ms.
     */
    public void expireToken() {
        LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setDeadline(-60L);
    }

    /**
     * Returns the negation of the retry flag. After clearSession sets that flag to false, this
     * returns true.
     */
    public boolean hasBduss() {
        return !LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).isRetryEnabled();
    }

    /**
     * TextUtils.equals treats two nulls as equal, so unset ids or presets count as unchanged.
     * saveYouTubeToken writes the same channel id to both stores, which makes the first check
     * pass.
     */
    public boolean isAccountChanged() {
        String id = LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getChannelId();
        LiveSettings commonSettings = LiveSettings.getInstance(FenixRecorderApplication.getAppContext());
        if (!TextUtils.equals(id, commonSettings.getAccountId())) {
            return true;
        }

        String livePreset =
                LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getLivePreset();
        if (!TextUtils.equals(livePreset, commonSettings.getLivePreset())) {
            return true;
        }

        return false;
    }

    /**
     * The refresh token and channel id in LiveToolsSettings are left in place.
     * YouTubeLoginManager.logout clears LiveToolsSettings separately after calling this.
     */
    public void clearSession() {
        AppSettings.getInstance(FenixRecorderApplication.getAppContext()).setYouTubeUserName(null);
        AppSettings.getInstance(FenixRecorderApplication.getAppContext()).setYouTubeAvatarUrl(null);

        LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setDeadline(-60L);
        LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setLiveChatToken(null);
        LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setTokenExpiry(0L);
        LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setAccountId(null);
        LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setGoogleAccountToken(null);
        LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setRetryEnabled(false);
    }

    /**
     * needsReauth treats an empty value here as requiring a new sign-in.
     */
    public String getAccessToken() {
        return LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).getGoogleAccountToken();
    }
}
