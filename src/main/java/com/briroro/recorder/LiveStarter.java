/*
 * Starts a Twitch live session through a lazily created TwitchLiveRequest and relays each outcome
 * to the caller's LiveStartCallback. Timeouts, failures and login demands are also reported to
 * LiveAnalytics under the platform name "twitch"; the double-check outcome is only logged. When a
 * login is needed, the session is cleared and a fresh login is started; its result either opens
 * the create-live screen or resets the platform selection. stopLive cancels whichever request the
 * last startLive created.
 */
package com.briroro.recorder;

import android.content.Context;

import com.briroro.recorder.components.activities.TwitchCreateLiveActivity;

public class LiveStarter {

    public interface LiveStartCallback {
        void onSuccess();
        void onFailed(Exception e);
        void onNeedLogin();
        void onTimeout();
        void onNeedDoubleCheck();
    }

    private TwitchLiveRequest liveController;
    private TwitchAccount account;

    public LiveStarter(TwitchAccount _account) {
        account = _account;
    }


    public void startLive(final LiveStartCallback callback) {
        // The request object is created once and reused by later startLive calls, so stopLive can
        // cancel the one in flight.
        if (liveController == null) {
            liveController = new TwitchLiveRequest(account);
        }

        liveController.start(new TwitchLiveRequest.LiveRequestCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onNeedLogin() {
                Logger.log("twistm", "onNeedLogin");

                // The caller hears about the login demand before the session is cleared and the
                // new login begins.
                callback.onNeedLogin();

                // Clears the old session before logging in again; the false argument is passed
                // straight to clearSession.
                TwitchLoginManager.getInstance().clearSession(false);

                TwitchLoginManager.getInstance().login(new ResultCallback() {
                    @Override
                    public void onSuccess() {
                        Context context = FenixRecorderApplication.getAppContext();
                        // Uses the application context, because this callback has no activity of
                        // its own to start from.
                        TwitchCreateLiveActivity.start(context);
                    }

                    @Override
                    public void onError(int error, String message) {
                        // A failed re-login drops the platform choice back to UNSELECTED.
                        PlatformManager.selectPlatform(PlatformManager.PlatformType.UNSELECTED);
                    }
                });

                logEvent("onNeedLogin");
            }

            @Override
            public void onTimeout() {
                Logger.log("twistm", "Live start live TimeOut");

                callback.onTimeout();

                logEvent("onTimeout");

            }

            @Override
            public void onFailed(Exception e) {
                Logger.log("twistm", "failed to start live");
                callback.onFailed(e);

                // A null exception yields the event text "onLiveStartFailed:"; a null message from
                // a real exception is concatenated as "null".
                String msg = "onLiveStartFailed:" + ((e != null) ? e.getMessage() : "");
                logEvent(msg);
            }

            @Override
            public void onNeedDoubleCheck() {
                Logger.log("twistm", "failed to start live....onNeedDoubleCheck");
                // Unlike the other outcomes, this one is not sent to logEvent.
                callback.onNeedDoubleCheck();
            }
        });

    }

    public void stopLive() {
        // No request exists until the first startLive, so calling this earlier does nothing.
        if (liveController != null) {
            liveController.cancelRequest();
        }
    }

    private void logEvent(String event) {
        LiveAnalytics.reportStartLiveFail("twitch", event);
    }
}
