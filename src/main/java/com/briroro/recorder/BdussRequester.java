package com.briroro.recorder;

import com.briroro.recorder.components.activities.BdussLoginActivity;

/** Asks for a new account-server session through the refresh screen and reports the outcome. */
public final class BdussRequester {
    private BdussRequester() {
    }

    public static void request(final BdussLogin.Callback callback) {
        BdussLoginActivity.startRefresh(FenixRecorderApplication.getAppContext(), new BdussLogin.LoginCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onCancel() {
                callback.onFailure("cancelled");
            }

            @Override
            public void onError(String error) {
                callback.onFailure(error);
            }
        });
    }
}
