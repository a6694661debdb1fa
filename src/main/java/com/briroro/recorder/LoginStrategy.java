/*
 * Base for platform logins: login reports success or a coded failure through LoginCallback, and
 * logout ends the session.
 */
package com.briroro.recorder;

public abstract class LoginStrategy {
    public interface LoginCallback {
        void onSuccess();

        void onFailure(int error, String errMsg, boolean showError);
    }

    public abstract void login(LoginCallback loginCallback);

    public abstract void logout();

}
