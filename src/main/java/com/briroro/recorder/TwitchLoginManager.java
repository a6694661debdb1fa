/*
 * Runs Twitch login as a lazily created singleton. login creates a new strategy and checks the
 * network, then stores the caller's callback and opens TwitchLoginActivity. Success and failure
 * are routed to private handlers that invoke the stored callback and clear it. Login state is
 * simply whether TwitchPrefs holds a non-empty token. clearSession wipes that state and broadcasts
 * a logout, which AccountLoginRepository turns into a null account.
 */
package com.briroro.recorder;

import android.content.Intent;
import android.text.TextUtils;
import android.webkit.CookieManager;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.components.activities.TwitchLoginActivity;

public class TwitchLoginManager {
    private static volatile TwitchLoginManager instance;
    private LoginStrategy strategy;
    /**
     * Only one pending callback is kept. A second login call replaces it, and the earlier caller
     * is never answered.
     */
    private ResultCallback loginCallback;

    private TwitchLoginManager() {
    }

    public static TwitchLoginManager getInstance() {
        if (instance == null) {
            synchronized (TwitchLoginManager.class) {
                if (instance == null) {
                    instance = new TwitchLoginManager();
                }
            }
        }
        return instance;
    }

    public void login(ResultCallback callback) {
        // The strategy is replaced even when the network check then fails, so a later logout still
        // reaches TwitchLoginStrategy.logout.
        strategy = new TwitchLoginStrategy();
        LiveAnalytics.reportLoginClick("twitch");
        if (!NetworkUtils.isNetworkAvailable(FenixRecorderApplication.getAppContext(), false)) {
            // The new callback is stored first, so it gets the error and is then cleared.
            this.loginCallback = callback;
            onLoginFailed(1, "no_network", true);
            ToastUtils.showToast(R.string.fenix_network_error);
            return;
        }

        this.loginCallback = callback;
        strategy.login(new LoginStrategy.LoginCallback() {
            @Override
            public void onSuccess() {
                onLoginSuccess();
            }

            @Override
            public void onFailure(int error, String errMsg, boolean showError) {
                onLoginFailed(error, errMsg, showError);
            }
        });
    }

    public void logout() {
        if (strategy == null) {
            return;
        }

        strategy.logout();
        loginCallback = null;
    }

    private void onLoginSuccess() {
        LiveAnalytics.reportLoginSuccess("twitch");
        // When this check is true the method returns early. The stored callback is then neither
        // invoked nor cleared, and stays until the next login, logout or failure with showError
        // set.
        if (NotificationGuide.allModulesEnabled()) {
            return;
        }

        Logger.d("tbacm", "Twitch --- onLoginSuccess");

        if (loginCallback != null) {
            loginCallback.onSuccess();
        }
        loginCallback = null;
    }

    /**
     * Error 1001 is not reported to analytics. With showError false, the callback is neither
     * invoked nor cleared.
     */
    private void onLoginFailed(int error, String errMsg, boolean showError) {
        Logger.d("tbacm", "Twitch --- onLoginFailed");

        if (error != 1001) {
            LiveAnalytics.reportLoginFail("twitch", errMsg);
        }

        if (showError) {
            if (loginCallback != null) {
                loginCallback.onError(error, errMsg);
            }
            loginCallback = null;
        }
    }

    /**
     * Any non-empty stored token counts as logged in; no expiry is checked.
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(TwitchPrefs.getInstance(FenixRecorderApplication.getAppContext())
                .getCcsToken());
    }

    /**
     * The strategy and the pending callback are left untouched. removeAllCookies with a null
     * callback runs without reporting when it finishes.
     */
    public void clearSession(boolean removeCookie) {
        AppSettings.getInstance(FenixRecorderApplication.getAppContext()).setTwitchUserName(null);
        TwitchPrefs.getInstance(FenixRecorderApplication.getAppContext()).setShareLink(null);
        AppSettings.getInstance(FenixRecorderApplication.getAppContext()).setTwitchAvatarUrl(null);
        TwitchPrefs.getInstance(FenixRecorderApplication.getAppContext()).setCcsToken(null);

        if (removeCookie) {
            CookieManager.getInstance().removeAllCookies(null);
        }

        Intent intent = new Intent("action_twitch_logout");
        LocalBroadcaster.getInstance(FenixRecorderApplication.getAppContext()).sendBroadcast(intent);
    }

    /**
     * An inner class that hands the LoginCallback straight to TwitchLoginActivity, which must
     * therefore report the outcome. logout delegates to TwitchLoginActivity.onShow.
     */
    final class TwitchLoginStrategy extends LoginStrategy {
        private TwitchLoginStrategy() {
        }

        @Override
        public void login(LoginCallback loginCallback) {
            TwitchLoginActivity.start(FenixRecorderApplication.getAppContext(), loginCallback);
        }

        @Override
        public void logout() {
            TwitchLoginActivity.onShow();
        }
    }

}
