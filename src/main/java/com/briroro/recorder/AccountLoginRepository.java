/*
 * Keeps one observable account state for YouTube and one for Twitch, and holds the application
 * context as a lazily created singleton. Each getter checks whether the platform's session is
 * usable. It then refreshes the profile asynchronously or posts null, and returns the same
 * LiveData on every call, so observers receive every later post. A receiver registered in the
 * constructor reacts to the local login and logout broadcasts sent by the login managers.
 * clearInstance unregisters that receiver and drops the singleton, so the next getInstance builds
 * a fresh one and registers again.
 */
package com.briroro.recorder;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

public class AccountLoginRepository {
    /**
     * Written under the class lock in getInstance and set back to null by release.
     */
    private static volatile AccountLoginRepository instance;

    private final MutableLiveData<AccountInfo> youtubeLoginState = new MutableLiveData<>();
    private final MutableLiveData<AccountInfo> twitchLoginState = new MutableLiveData<>();

    private Context appContext;

    private AccountLoginRepository(Context context) {
        appContext = context;

        registerReceiver();
    }

    public static AccountLoginRepository getInstance(Context context) {
        if (instance == null) {
            synchronized (AccountLoginRepository.class) {
                if (instance == null) {
                    // The application context is stored, so the singleton never keeps an Activity
                    // alive.
                    instance = new AccountLoginRepository(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * isReadyToUse is true only when YouTubeLoginManager needs no reauthentication and the token
     * is not expired. Otherwise observers get null at once.
     */
    public LiveData<AccountInfo> getYouTubeLoginState() {
        if (YouTubeLoginManager.getInstance(appContext).isReadyToUse()) {
            refreshYouTubeLogin();
        } else {
            youtubeLoginState.postValue(null);
        }
        return youtubeLoginState;
    }

    /**
     * Empty and error results both end in null, so observers cannot tell a missing channel from a
     * failed request.
     */
    private void refreshYouTubeLogin() {
        ChannelAuthHelper.loadChannel(new ChannelAuthHelper.ChannelCallback() {
            @Override
            public void onSuccess(ChannelAuthHelper.ChannelInfo channelInfo) {
                onYouTubeTokenReceived(channelInfo);
            }

            @Override
            public void onEmpty() {
                onYouTubeTokenReceived(null);
            }

            @Override
            public void onError(Exception error) {
                onYouTubeTokenReceived(null);
            }
        });
    }

    /**
     * postValue may be called from any thread and delivers on the main thread. If several posts
     * land before delivery, only the last one reaches observers.
     */
    private void onYouTubeTokenReceived(ChannelAuthHelper.ChannelInfo info) {
        if (info != null) {
            AccountInfo accountInfo = new AccountInfo();

            accountInfo.setAccountId(info.getTitle());
            accountInfo.setAvatarUrl(info.getThumbnailUrl());
            accountInfo.setDisplayName(info.getChannelId());

            youtubeLoginState.postValue(accountInfo);
        } else {
            youtubeLoginState.postValue(null);
        }
    }

    /**
     * With forceRefresh false, the name and avatar cached in AppSettings are reused when both are
     * non-empty. Otherwise the profile is fetched over the network.
     */
    public LiveData<AccountInfo> getTwitchLoginState(boolean forceRefresh) {
        if (TwitchLoginManager.getInstance().isLoggedIn()) {
            loadTwitchProfile(forceRefresh);
        } else {
            twitchLoginState.postValue(null);
        }
        return twitchLoginState;
    }

    private void loadTwitchProfile(boolean forceRefresh) {
        String accountId = AppSettings.getInstance(appContext).getTwitchUserName();
        String avatar = AppSettings.getInstance(appContext).getTwitchAvatarUrl();

        // Example: a cached name with an empty avatar still triggers the fetch, even when
        // forceRefresh is false.
        if (forceRefresh || (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(avatar))) {
            // empty account while the profile is loading
            twitchLoginState.postValue(new AccountInfo());

            // refresh twitch profile
            TwitchApi2.obtainUserInfo(
                    OAuthHelper.getAuthorizationHeader(),
                    new TwitchApi2.UserInfoCallback() {
                        @Override
                        public void onUserInfo(LiveStartResult r) {
                            // The state is posted first and then the name, avatar and share link
                            // are cached, so the next non-forced call takes the cache branch.
                            AccountInfo accountInfo = new AccountInfo();
                            accountInfo.setAccountId(r.name);
                            accountInfo.setAvatarUrl(r.avatarUrl);

                            twitchLoginState.postValue(accountInfo);

                            AppSettings.getInstance(appContext).setTwitchUserName(r.name);
                            AppSettings.getInstance(appContext).setTwitchAvatarUrl(r.avatarUrl);
                            TwitchPrefs.getInstance(appContext).setShareLink(r.url);
                        }

                        @Override
                        public void onError(int errorCode, Exception exception) {
                            // Null replaces the empty placeholder posted before the request, so
                            // observers end up in the logged-out state.
                            twitchLoginState.postValue(null);
                        }
                    });
        } else {
            AccountInfo accountInfo = new AccountInfo();
            accountInfo.setAccountId(accountId);
            accountInfo.setAvatarUrl(avatar);
            twitchLoginState.postValue(accountInfo);
        }
    }

    /**
     * A YouTube action with extra true refreshes the channel and with extra false posts null. A
     * Twitch login re-runs the state check without forcing a network fetch. A Twitch logout posts
     * null.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (TextUtils.equals(action, "action_youtube_login")) {
                boolean loggedIn = intent.getBooleanExtra("extra_youtube_login", false);
                if (loggedIn) {
                    refreshYouTubeLogin();
                } else {
                    onYouTubeTokenReceived(null);
                }
            } else if (TextUtils.equals(action, "action_twitch_login")) {
                // The returned LiveData is ignored; the call is made for the value it posts.
                getTwitchLoginState(false);
            } else if (TextUtils.equals(action, "action_twitch_logout")) {
                twitchLoginState.postValue(null);
            }
        }
    };

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_youtube_login");
        filter.addAction("action_facebook_login");
        filter.addAction("action_facebook_logout");
        filter.addAction("action_twitch_login");
        filter.addAction("action_twitch_logout");

        // TwitchLoginManager.clearSession and YouTubeLoginManager.notifyLoginChanged send their
        // actions through this same LocalBroadcaster.
        LocalBroadcaster.getInstance(FenixRecorderApplication.getAppContext()).registerReceiver(loginReceiver, filter);
    }

    private void unregisterReceiver() {
        LocalBroadcaster.getInstance(FenixRecorderApplication.getAppContext()).unregisterReceiver(loginReceiver);
    }

    /**
     * The receiver is unregistered before the singleton reference is cleared.
     */
    private void release() {
        unregisterReceiver();
        instance = null;
    }

    /**
     * Does nothing when no instance has been created yet.
     */
    public static void clearInstance() {
        if (instance == null) {
            return;
        }

        instance.release();
    }

}
