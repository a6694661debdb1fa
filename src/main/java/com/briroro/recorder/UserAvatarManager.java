/*
 * A TextSource that supplies the Twitch avatar URL. It returns the URL cached in AppSettings at
 * once while the user is logged in. Otherwise it fetches the user info through TwitchApi2, using
 * the token last passed to onMessage. The loading flag keeps a single request in flight. A
 * successful response caches the avatar, updates the current platform account and answers the
 * caller.
 */
package com.briroro.recorder;

import android.text.TextUtils;

import retrofit2.Call;

public class UserAvatarManager extends TextSource {
    private static volatile UserAvatarManager instance;

    /**
     * Set to true before a request starts and reset in both outcomes of AvatarCallback.
     */
    private volatile boolean loading = false;
    private String token;
    private Call avatarRequest;

    private UserAvatarManager() {
    }

    public static UserAvatarManager getInstance() {
        if (instance == null) {
            synchronized (UserAvatarManager.class) {
                if (instance == null) {
                    instance = new UserAvatarManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void setCallback(final TextCallback callback) {
        String avatarUrl = getAvatarUrl();

        if (!TextUtils.isEmpty(avatarUrl)) {
            callback.onTextReceived(avatarUrl);
            return;
        }

        // While a request is running, later callers return at once and their callbacks are never
        // invoked. Only the callback that started the request receives the URL.
        if (loading) {
            return;
        }

        loading = true;
        requestAvatar(callback);
    }

    @Override
    public void onMessage(String message) {
        // The token stays null until onMessage has been called.
        token = message;
    }

    private void requestAvatar(TextCallback callback) {
        avatarRequest = TwitchApi2.obtainUserInfo(token, new AvatarCallback(callback));
    }

    /**
     * Returns null when logged out, even if an avatar URL is still stored.
     */
    public String getAvatarUrl() {
        String url = null;
        if (TwitchLoginManager.getInstance().isLoggedIn()) {
            url = AppSettings.getInstance(FenixRecorderApplication.getAppContext()).getTwitchAvatarUrl();
        }
        return url;
    }

    class AvatarCallback implements TwitchApi2.UserInfoCallback {
        TextCallback callback;

        AvatarCallback(TextCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onError(int errorCode, Exception exception) {
            Logger.d("twiavamanager", "request avatar error.");
            loading = false;
        }

        @Override
        public void onUserInfo(LiveStartResult result) {
            AppSettings.getInstance(FenixRecorderApplication.getAppContext()).setTwitchAvatarUrl(result.avatarUrl);
            // The cast requires the current platform to be a TwitchAccount or null; any other type
            // throws ClassCastException.
            TwitchAccount account = (TwitchAccount) PlatformManager.getCurrentPlatform();
            if (account != null) {
                account.setAvatarUrl(result.avatarUrl);
            }
            callback.onTextReceived(result.avatarUrl);
            loading = false;
        }
    }
}
