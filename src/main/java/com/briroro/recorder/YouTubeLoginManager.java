/*
 * Runs YouTube login as a singleton. loginYouTube checks the network and asks
 * RequestYouTubeLoginTypeActivity for a client id, redirect URL and login type. It then takes the
 * native Google sign-in path or the web path, and each sets the shared strategy field before using
 * it. Both paths first consult the session stored by LoginSessionManager. A session needing
 * reauthentication gets a new code exchanged for a bduss session. An expired session is refreshed,
 * or logged out and signed in again. A valid one succeeds without any UI. Outcomes converge on
 * onLoginSuccess, which broadcasts true, and onLoginFailed, which toasts, reports analytics and
 * calls the caller back.
 */
package com.briroro.recorder;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.components.activities.BdussLoginActivity;
import com.briroro.recorder.components.activities.RequestYouTubeLoginTypeActivity;
import com.briroro.recorder.components.activities.YouTubeOfflineAccessActivity;
import com.briroro.recorder.components.activities.YouTubeSignInActivity;
import com.briroro.recorder.components.activities.YouTubeWebLoginActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;

public class YouTubeLoginManager {

    /**
     * getInstance takes the class lock on every call, not only while the instance is null.
     */
    private static YouTubeLoginManager instance;
    private Context appContext;
    /**
     * refreshBduss, requestBduss, requestOfflineAccessToken, cancelLogin and logout all use
     * whichever strategy was set last. Before any login it is null, and cancelLogin and logout
     * skip it.
     */
    private YouTubeLoginStrategy strategy;

    public static YouTubeLoginManager getInstance(Context context) {
        synchronized (YouTubeLoginManager.class) {
            if (instance == null) {
                instance = new YouTubeLoginManager(context);
            }
        }
        return instance;
    }

    private YouTubeLoginManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * Example: after logout, clearSession has nulled the access token, so this returns true. The
     * refresh token and the account-consistency check are tested only when a token exists.
     */
    public boolean needsReauth() {
        String token = LoginSessionManager.getInstance().getAccessToken();

        return TextUtils.isEmpty(token) ||
                TextUtils.isEmpty(LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).getRefreshToken())
                || LoginSessionManager.getInstance().isAccountChanged();
    }

    public boolean isTokenExpired() {
        return LoginSessionManager.getInstance().isExpired();
    }

    public boolean hasBduss() {
        return LoginSessionManager.getInstance().hasBduss();
    }

    private boolean checkNetwork() {
        Context context = FenixRecorderApplication.getAppContext();
        // The toast is shown here, and the caller decides how to report the failure.
        if (!NetworkUtils.isNetworkAvailable(context, false)) {
            Logger.d("YTBALM", "login fail: no network");
            ToastUtils.showToast(context.getString(R.string.fenix_network_error));
            return false;
        }
        return true;
    }

    /**
     * Decision order: reauthentication needed leads to signInWithAccount. Expired with hasBduss
     * true leads to logout and then sign-in. Expired with hasBduss false leads to refreshBduss.
     * Otherwise the login succeeds at once.
     */
    private void startSignIn(final ResultCallback callback, final String serverClientId) {
        Logger.d("YTBALM", "login sign in start..");
        if (!isGooglePlayAvailable()) {
            handleGooglePlayError(callback);
            Logger.d("YTBALM", "login fail: no google play");
            return;
        }

        // The strategy is assigned only after the Play Services check, so on that failure the
        // previous strategy remains.
        strategy = new SignInStrategy();

        if (needsReauth()) {
            signInWithAccount(callback, serverClientId);
        } else {
            if (isTokenExpired()) {
                if (hasBduss()) {
                    // logout broadcasts a false login state and clears LiveToolsSettings before
                    // the new sign-in starts.
                    logout();
                    signInWithAccount(callback, serverClientId);
                } else {
                    refreshBduss(callback);
                }
            } else {
                onLoginSuccess(callback);
            }
        }
    }

    private boolean isGooglePlayAvailable() {
        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        return instance.isGooglePlayServicesAvailable(FenixRecorderApplication.getAppContext()) == ConnectionResult.SUCCESS;
    }

    private void handleGooglePlayError(ResultCallback callback) {
        Context context = FenixRecorderApplication.getAppContext();
        GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
        int resultCode = instance.isGooglePlayServicesAvailable(context);
        // A user-resolvable problem toasts here and fails with 1006, which showLoginError does not
        // toast again. Any other problem fails with 1005, which showLoginError toasts as a Google
        // login failure.
        if (instance.isUserResolvableError(resultCode)) {
            // show message
            String appName = context.getString(com.tencent.bugly.crashreport.R.string.app_name);
            String msg =
                    context.getString(R.string.fenix_uninstall_google_play_services_error, appName);
            ToastUtils.showToast(msg);
            onLoginFailed(callback, 1006, "no_gp");
        } else {
            onLoginFailed(callback, 1005, "gp_service_exception");
        }
    }

    /**
     * Always goes straight to the web sign-in with withToken true and skips the stored-session
     * checks. There is no network check or click analytics here, and the returned type is not
     * examined.
     */
    public void loginWeb(final ResultCallback callback) {
        RequestYouTubeLoginTypeActivity.start(appContext,
                "WEB_APPLICATION", new LoginTypeCallback() {
                    @Override
                    public void onSuccess(String clientId, String redirectUrl, String type) {
                        Logger.d("YTBALM", "request login type success, client id = " + clientId
                                + ", redirectUrl = " + redirectUrl + ", type = " + type);
                        if (!TextUtils.isEmpty(clientId) &&
                                !TextUtils.isEmpty(redirectUrl)) {
                            continueWebLogin(redirectUrl, clientId, callback, true);
                        } else {
                            // Calls this callback's own onFailure, so code 1014 reaches
                            // onLoginFailed and shows the login-type toast.
                            onFailure(1014);
                        }
                    }

                    @Override
                    public void onFailure(int error) {
                        onLoginFailed(callback, error, "web login, request login type failed");
                    }
                });
    }

    private void loginWithClient(final String redirectUrl, final String clientId,
                                 final ResultCallback callback) {
        continueWebLogin(redirectUrl, clientId, callback, false);
    }

    /**
     * With withToken false it applies the same decision order as startSignIn, and the
     * reauthentication branches recurse with withToken true. With withToken true it opens the web
     * login, and on success requests a bduss session.
     */
    private void continueWebLogin(final String redirectUrl, final String clientId,
                                  final ResultCallback callback, boolean withToken) {
        strategy = new WebLoginStrategy();

        if (!withToken) {
            if (needsReauth()) {
                continueWebLogin(redirectUrl, clientId, callback, true);
            } else {
                if (isTokenExpired()) {
                    if (hasBduss()) {
                        logout();
                        continueWebLogin(redirectUrl, clientId, callback, true);
                    } else {
                        refreshBduss(callback);
                    }
                } else {
                    onLoginSuccess(callback);
                }
            }
        } else {
            strategy.signInWeb(redirectUrl, clientId, new YouTubeLoginStrategy.WebLoginCallback() {
                @Override
                public void onSuccess(String type, String code) {
                    Logger.d("YTBALM", "request  bduss.");
                    requestBduss(callback, type, code);
                }

                @Override
                public void onFailure(int error, String errMsg) {
                    onLoginFailed(callback, error, errMsg);
                }
            });
        }
    }

    /**
     * The callback may be null. A network failure reports code 1 directly, without going through
     * onLoginFailed, and click analytics is reported only after the check passes.
     */
    public void loginYouTube(final ResultCallback callback) {
        if (!checkNetwork()) {
            if (callback != null) callback.onError(1, "no_network");
            return;
        }
        LiveAnalytics.reportLoginClick("youtube");
        RequestYouTubeLoginTypeActivity.start(appContext, null, new LoginTypeCallback() {
            @Override
            public void onSuccess(String clientId, String redirectUrl, String type) {
                // Example: a null or empty type counts as the native path when a client id exists.
                // "WEB_APPLICATION" also needs a redirect URL. Type "ANDROID" with an empty client
                // id fails with 1014.
                if (("ANDROID".equals(type) ||
                        TextUtils.isEmpty(type)) && !TextUtils.isEmpty(clientId)) {
                    startSignIn(callback, clientId);
                } else if ("WEB_APPLICATION".equals(type) &&
                        !TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(redirectUrl)) {
                    loginWithClient(redirectUrl, clientId, callback);
                } else {
                    onFailure(1014);
                }
            }

            @Override
            public void onFailure(int error) {
                onLoginFailed(callback, error, "login, get login type failed");
            }
        });
    }

    /**
     * On cancel the caller first receives error 1013, and then a full loginYouTube restarts with
     * the same callback, so that callback can be answered twice. On error the session is logged
     * out only when the message contains "refresh failed_".
     */
    private void refreshBduss(final ResultCallback callback) {
        strategy.signIn(new BdussLogin.LoginCallback() {
            @Override
            public void onCancel() {
                onLoginFailed(callback, 1013,
                        "BDUSS_RefreshTokenIsNull");
                logout();
                loginYouTube(callback);
            }

            @Override
            public void onSuccess() {
                onLoginSuccess(callback);
            }

            @Override
            public void onError(String msg) {
                onLoginFailed(callback, 2, msg);
                if (msg.contains("refresh failed_")) logout();
            }
        });
    }

    private void signInWithAccount(final ResultCallback callback,
                                   final String serverClientId) {
        // The server client id is passed in the parameter named scopes, and the returned code is
        // later exchanged in requestBduss.
        strategy.requestAccessToken(serverClientId, new YouTubeLoginStrategy.TokenCallback() {
            @Override
            public void onSuccess(String authCode) {
                requestBduss(callback, authCode, serverClientId);
            }

            @Override
            public void onFailure(int error, String errMsg) {
                onLoginFailed(callback, error, errMsg);
            }
        });
    }

    private void requestBduss(final ResultCallback callback, final String authCode,
                              final String serverClientId) {
        // On cancel, offline access is requested, and any code it yields loops back into this
        // method.
        strategy.signInWithBduss(new BdussLogin.LoginCallback() {
            @Override
            public void onCancel() {
                Logger.d("YTBALM", "request offline access.");
                // offline access.
                requestOfflineAccessToken(serverClientId, callback);
            }

            @Override
            public void onSuccess() {
                Logger.d("YTBALM", "request bduss success.");
                onLoginSuccess(callback);
            }

            @Override
            public void onError(String msg) {
                Logger.d("YTBALM", "request bduss fail.");
                onLoginFailed(callback, 2, msg);
            }
        }, authCode, serverClientId);
    }

    /**
     * Example: an empty server auth code counts as success with no further exchange. A non-empty
     * code goes back to requestBduss, so the cycle repeats until success, error or an empty code.
     */
    private void requestOfflineAccessToken(final String serverClientId,
                                           final ResultCallback callback) {
        strategy.requestOfflineAccess(false, serverClientId,
                new YouTubeLoginStrategy.TokenCallback() {
                    @Override
                    public void onSuccess(String serverAuthCode) {
                        if (TextUtils.isEmpty(serverAuthCode)) {
                            onLoginSuccess(callback);
                            return;
                        }
                        requestBduss(callback, serverAuthCode, serverClientId);
                    }

                    @Override
                    public void onFailure(int error, String errMsg) {
                        onLoginFailed(callback, error, errMsg);
                    }
                });
    }

    /**
     * Order matters: the strategy signs out, the session fields are cleared, and the thumbnail
     * deletion is queued. Observers are then told of the logout, and finally LiveToolsSettings is
     * cleared, including the refresh token that needsReauth checks.
     */
    public void logout() {
        if (strategy != null) {
            strategy.signOut();
        }

        LoginSessionManager.getInstance().clearSession();

        deleteThumbnails();

        notifyLoginChanged(false);

        LiveToolsSettings.getInstance(FenixRecorderApplication.getAppContext()).clear();
    }

    private void deleteThumbnails() {
        // Runs on a background thread, so the file may still exist when logout returns.
        ThreadUtils.execute(() -> YouTubeLoginManager.deleteThumbnailFile());
    }

    /**
     * Deletes one path only; a null path does nothing and a failed delete is only logged.
     */
    private static void deleteThumbnailFile() {
        String path = StoragePaths.Thumbnails.getPath();
        if (path == null) {
            return;
        }

        File s = new File(path);
        if (s.exists()) {
            boolean suc = s.delete();
            Logger.d("YTBALM", "delete thumbnail suc:" + suc);
        }
    }

    private void notifyLoginChanged(boolean youTubeLogin) {
        Logger.d("YTBALM", "Notify YouTube Login:" + youTubeLogin);
        Intent intent = new Intent("action_youtube_login");
        intent.putExtra("extra_youtube_login", youTubeLogin);
        LocalBroadcaster.getInstance(FenixRecorderApplication.getAppContext()).sendBroadcast(intent);
    }

    private void onLoginSuccess(ResultCallback callback) {
        LiveAnalytics.reportLoginSuccess("youtube");
        // Auto-init is enabled before the NotificationGuide check, so it is set even when the
        // method returns early with no broadcast and no callback.
        LiveSettings.getInstance(FenixRecorderApplication.getAppContext()).setAutoInitEnabled(true);
        if (NotificationGuide.allModulesEnabled()) {
            return;
        }

        Logger.d("YTBALM", "Youtube --- onLoginSuccess");

        notifyLoginChanged(true);

        if (callback != null) callback.onSuccess();
    }

    private void onLoginFailed(ResultCallback callback, int error, String errMsg) {
        Logger.d("YTBALM", "Youtube --- onLoginFailed");

        // Whitespace is stripped before the message reaches analytics and the callback. Error 1009
        // is kept out of analytics.
        errMsg = FormatUtils.removeWhitespace(errMsg);

        if (error != 1009) {
            LiveAnalytics.reportLoginFail("youtube", errMsg);
        }

        showLoginError(error);

        if (callback != null) {
            callback.onError(error, errMsg);
        }
    }

    /**
     * Codes without a branch, such as 1006 and 1009, show no toast here.
     */
    private void showLoginError(int error) {
        Context context = FenixRecorderApplication.getAppContext();

        if (error == 1002) {
            String appName = context.getString(com.tencent.bugly.crashreport.R.string.app_name);
            ToastUtils.showToast(context.getString(
                    R.string.fenix_obtail_permission_prompt, appName, appName));
        } else if (error == 1001) {
            ToastUtils.showToast(R.string.fenix_fail_to_login_google);
        } else if (error == 1005) {
            ToastUtils.showToast(R.string.fenix_fail_to_login_google);
        } else if (error == 1007) {
            ToastUtils.showToast(R.string.fenix_fail_to_login_google);
        } else if (error == 2) {
            ToastUtils.showToast(context.getString(R.string.fenix_fail_to_login_bduss,
                    context.getString(com.tencent.bugly.crashreport.R.string.app_name)));
        } else if (error == 1013) {
            ToastUtils.showToast(context.getString(R.string.fenix_fb_login_expired));
        } else if (error == 1014) {
            ToastUtils.showToast(R.string.fenix_login_type_failed);
        }
    }

    /**
     * Forwards to the strategy from the latest login attempt, or does nothing if none has started.
     */
    public void cancelLogin() {
        if (strategy != null) {
            strategy.cancelLogin();
        }
    }

    /**
     * The native flow, which opens YouTubeSignInActivity for the code,
     * YouTubeOfflineAccessActivity for offline access, and BdussLoginActivity for the exchange and
     * the refresh. The forceApproval flag is not passed on.
     */
    class SignInStrategy extends YouTubeLoginStrategy {
        private SignInStrategy() {
        }

        @Override
        public void requestAccessToken(String scopes, YouTubeLoginStrategy.TokenCallback
                callback) {
            YouTubeSignInActivity.launch(FenixRecorderApplication.getAppContext(), scopes,
                    callback);
        }

        @Override
        public void requestOfflineAccess(boolean forceApproval, String serverClientId,
                                         YouTubeLoginStrategy.TokenCallback
                                                 callback) {
            YouTubeOfflineAccessActivity.launchForLogin(FenixRecorderApplication.getAppContext(),
                    serverClientId, callback);
        }

        @Override
        public void signInWithBduss(BdussLogin.LoginCallback callback, String code, String clientId) {
            BdussLoginActivity.startWithCode(FenixRecorderApplication.getAppContext(), code,
                    clientId, callback);
        }

        @Override
        public void signIn(BdussLogin.LoginCallback callback) {
            BdussLoginActivity.startRefresh(FenixRecorderApplication.getAppContext(), callback);
        }

        @Override
        public void cancelLogin() {
            YouTubeSignInActivity.onShow();
        }

        @Override
        public void signOut() {
            YouTubeSignInActivity.signOut(appContext);
            YouTubeWebLoginActivity.onHide();
        }
    }

    /**
     * The browser flow, which opens YouTubeWebLoginActivity for the code and BdussLoginActivity
     * for the exchange and the refresh.
     */
    class WebLoginStrategy extends YouTubeLoginStrategy {
        private WebLoginStrategy() {
        }

        @Override
        public void signInWeb(String redirectUrl, String clientId, WebLoginCallback callback) {
            YouTubeWebLoginActivity.launch(FenixRecorderApplication.getAppContext(), "", redirectUrl,
                    clientId, callback);
        }

        @Override
        public void requestOfflineAccess(boolean forceRefreshToken, String serverClientId,
                                         TokenCallback callback) {
        }

        @Override
        public void signInWithBduss(BdussLogin.LoginCallback callback, String accessToken, String clientId) {
            BdussLoginActivity.startWithCode(FenixRecorderApplication.getAppContext(), accessToken,
                    clientId, callback);
        }

        @Override
        public void signIn(BdussLogin.LoginCallback callback) {
            BdussLoginActivity.startRefresh(FenixRecorderApplication.getAppContext(), callback);
        }

        @Override
        public void cancelLogin() {
            YouTubeWebLoginActivity.onShow();
        }

        @Override
        public void signOut() {
            // Signs out exactly as SignInStrategy does, so logout behaves the same whichever path
            // set the strategy.
            YouTubeSignInActivity.signOut(appContext);
            YouTubeWebLoginActivity.onHide();
        }
    }

    /**
     * onSuccess receives the type that loginYouTube matches against "ANDROID", "WEB_APPLICATION"
     * or empty.
     */
    public interface LoginTypeCallback {
        void onSuccess(String clientId, String redirectUrl, String type);

        void onFailure(int error);
    }

    /**
     * AccountLoginRepository uses this to choose between loading the channel and posting null.
     */
    public boolean isReadyToUse() {
        return !needsReauth() && !isTokenExpired();
    }
}
