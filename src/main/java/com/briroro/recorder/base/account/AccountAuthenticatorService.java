/*
 * Android bound service that gives the system the binder of a StubAccountAuthenticator when it
 * binds with the account authenticator action.
 */
package com.briroro.recorder.base.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.briroro.recorder.StubAccountAuthenticator;

import java.util.Objects;

public class AccountAuthenticatorService extends Service {
    private StubAccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new StubAccountAuthenticator(this);
    }

    /**
     * Creates the authenticator lazily, so onBind still gets one if the field is unset; onCreate
     * normally fills it first.
     */
    private StubAccountAuthenticator getAuthenticator() {
        if (authenticator == null) {
            authenticator = new StubAccountAuthenticator(this);
        }
        return authenticator;
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = null;
        // Any other action gets a null binder, which refuses the bind. Objects.equals keeps a null
        // action from throwing.
        if (Objects.equals(intent.getAction(),
                android.accounts.AccountManager.ACTION_AUTHENTICATOR_INTENT))
            ret = getAuthenticator().getIBinder();
        return ret;
    }
}
