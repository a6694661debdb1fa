/*
 * Base for the YouTube login flows run by YouTubeLoginManager. requestAccessToken and signInWeb do
 * nothing by default, and their callbacks are then never called, so each subclass overrides only
 * the entry point it uses. The abstract methods exchange a code for a bduss session, refresh it,
 * request offline access, cancel or sign out, and they report through the given callbacks.
 */
package com.briroro.recorder;

public abstract class YouTubeLoginStrategy {
    public interface TokenCallback {
        void onSuccess(String token);

        void onFailure(int error, String errMsg);
    }

    public interface WebLoginCallback {
        void onSuccess(String type, String code);

        void onFailure(int error, String errMsg);
    }

    public void requestAccessToken(String scopes, TokenCallback callback) {

    }

    public void signInWeb(String redirectUrl, String clientId, WebLoginCallback callback) {}

    public abstract void requestOfflineAccess(boolean forceRefresh, String serverClientId, TokenCallback
            callback);

    public abstract void signInWithBduss(BdussLogin.LoginCallback callback, String code, String clientId);

    public abstract void signIn(BdussLogin.LoginCallback callback);

    public abstract void cancelLogin();

    public abstract void signOut();

}
