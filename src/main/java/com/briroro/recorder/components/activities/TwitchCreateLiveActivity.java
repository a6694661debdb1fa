/*
 * Lets a signed-in Twitch user set a stream title and category, then start or cancel a live
 * stream; the screen closes once streaming begins. onCreate gives up when no OAuth token is
 * stored. Otherwise it binds the Twitch account and streamer from PlatformManager, restores the
 * saved title and category from TwitchPrefs, and observes TwitchViewModel so that every posted
 * state is drawn by updateLiveUi. The LiveOptions object inside that LiveData is the shared state.
 * startLive, stopLive and the stream, session, permission and live-state listeners all change it
 * in place and post it again, switching between a busy mode and an idle mode with a Retry label
 * and error text. Billing callbacks redraw the premium entrance icon.
 */
package com.briroro.recorder.components.activities;

import android.arch.lifecycle.Observer;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.AccountInfo;
import com.briroro.recorder.AccountLoginRepository;
import com.briroro.recorder.AnalyticsReporter;
import com.briroro.recorder.BillingQuitBaseActivity;
import com.briroro.recorder.BillingLogger;
import com.briroro.recorder.BillingUtils;
import retrofit2.Call;
import com.briroro.recorder.ActivityHelper;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.GameItem;
import com.briroro.recorder.GlideHelper;
import com.briroro.recorder.LiveAnalytics;
import com.briroro.recorder.LiveOptions;
import com.briroro.recorder.LiveStartResult;
import com.briroro.recorder.LiveStreamManager;
import com.briroro.recorder.Logger;
import com.briroro.recorder.NetworkUtils;
import com.briroro.recorder.OAuthHelper;
import com.briroro.recorder.PlatformManager;
import com.briroro.recorder.PremiumCommonUtils;
import com.briroro.recorder.PremiumConfig;
import com.briroro.recorder.PremiumGate;
import com.briroro.recorder.RecordingState2;
import com.briroro.recorder.SkuCache;
import com.briroro.recorder.StreamStateHolder;
import com.briroro.recorder.ThreadUtils;
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.TwitchApi2;
import com.briroro.recorder.TwitchAccount;
import com.briroro.recorder.TwitchJsonUtils;
import com.briroro.recorder.TwitchLiveStreamer;
import com.briroro.recorder.TwitchLoginManager;
import com.briroro.recorder.TwitchPrefs;
import com.briroro.recorder.TwitchSearchDialog;
import android.arch.lifecycle.ViewModelProviders;
import com.briroro.recorder.module.account.viewmodel.LoginInfoViewModel;
import com.briroro.recorder.module.live.platforms.twitch.activity.TwitchViewModel;

public class TwitchCreateLiveActivity extends BillingQuitBaseActivity implements View.OnClickListener {
    /**
     * Request code for the two-factor web page; onActivityResult matches it before refreshing
     * login info.
     */
    private static final int REQUEST_CODE_RESOLUTION = 0x10;
    private static final String TAG = "twcla";

    private EditText streamNameInput;
    private ImageView accountPhoto;

    /**
     * Twitch account taken from PlatformManager; it receives the access token, the stream title in
     * startLive, and the chosen category name through setLogin.
     */
    private TwitchAccount liveController;
    /**
     * Starting and stopping go through this object, as does listener registration; onDestroy
     * checks it for null because onCreate can return before assigning it.
     */
    private TwitchLiveStreamer liveService;

    private ImageView categorySelector;
    private View categoryContainer;

    private LoginInfoViewModel loginInfoViewModel;

    /**
     * Pending user-info request from prepareLiveSession; it is cancelled before a new one starts
     * and in onDestroy, and both callbacks clear it when they run.
     */
    private Call liveStartTask;
    private ImageView purchaseIcon;

    /**
     * Makes the entrance-show billing event fire once per subscription state; onInventoryResult
     * resets it when sandboxMode flips.
     */
    private boolean premiumReported;
    private TwitchViewModel twitchViewModel;

    /**
     * Launched through a PendingIntent with request code 2 and NEW_TASK, so any Context can start
     * it; if the PendingIntent is cancelled the launch is silently dropped.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, TwitchCreateLiveActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (PendingIntent.CanceledException ignored) {
        }
    }

    /**
     * True only while Twitch is the selected platform; startLive and onResume both test it.
     */
    private static boolean onCancel() {
        return PlatformManager.isPlatform(PlatformManager.PlatformType.TWITCH);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a token the activity finishes before its layout is inflated, leaving every view
        // and service field null.
        if (TextUtils.isEmpty(OAuthHelper.getToken())) {
            finish();
            return;
        }
        ActivityHelper.applyWindowFlags(this);
        ActivityHelper.applySystemUi(this);
        setContentView(R.layout.fenix_live_twitch_create_live_layout);

        // The platform is selected before the stream controller is fetched below.
        TwitchAccount twitchAccount = (TwitchAccount) PlatformManager.selectPlatform(PlatformManager.PlatformType.TWITCH);
        this.liveController = twitchAccount;
        liveController.setAccessToken(OAuthHelper.getToken());

        liveService = (TwitchLiveStreamer) PlatformManager.getStreamController();

        this.streamNameInput = findViewById(R.id.live_stream_name);
        this.accountPhoto = findViewById(R.id.live_account_photo);
        TextView liveStartButton = findViewById(R.id.live_start_button);
        View settingsButton = findViewById(R.id.live_settings);
        View closeButton = findViewById(R.id.live_close);
        View loadingView = findViewById(R.id.loading_view);
        TextView statusText = findViewById(R.id.live_stream_status);
        TextView categoryText = findViewById(R.id.live_stream_category_tv);
        categoryContainer = findViewById(R.id.live_stream_category_container);
        categorySelector = findViewById(R.id.live_stream_category_selector);

        purchaseIcon = findViewById(R.id.live_purchase);
        onHide();

        liveStartButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        categoryContainer.setOnClickListener(this);
        categorySelector.setOnClickListener(this);

        // Puts back the last title saved by onStreamStarted, with the cursor at its end.
        restoreStreamName();

        // This hint doubles as the title when the field is left empty; startLive reads it back.
        streamNameInput.setHint(getString(R.string.fenix_live_with_app, getString(com.tencent.bugly.crashreport.R.string.app_name)));
        streamNameInput.setOnClickListener(this);
        streamNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @SuppressLint("StringFormatInvalid")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        twitchViewModel = ViewModelProviders.of(this).get(TwitchViewModel.class);
        // Each post to the state LiveData redraws the button, status text and spinner; the views
        // are captured here because only some of them are fields.
        twitchViewModel.getState().observe(this, (options)->updateLiveUi(settingsButton, liveStartButton, statusText, loadingView, options));
        twitchViewModel.getText().observe(this, (text)->updateCategoryView(categoryText, text));

        // The category is stored as JSON. A null parse result clears both the label and the
        // account's category; otherwise both get the game name.
        GameItem game = TwitchJsonUtils.fromJson(TwitchPrefs.getInstance(this).getCategory());

        if (game == null) {
            twitchViewModel.setText(null);
            twitchAccount.setLogin(null);

            Logger.debug(TAG, "category is null.");
        } else {
            twitchViewModel.setText(game.gameName);
            twitchAccount.setLogin(game.gameName);

            Logger.debug(TAG, "category is " + game.gameName);
        }

        // Built with a factory around the login repository singleton; it supplies the avatar and
        // is refreshed after two-factor setup.
        loginInfoViewModel = ViewModelProviders.of(this, new LoginInfoViewModel.LoginInfoFactory(AccountLoginRepository.getInstance(this))).get(LoginInfoViewModel.class);

        // Checks the login and user info first, which may open the two-factor prompt, then starts
        // watching account info for the avatar.
        prepareLiveSession();
        observeAccountInfo();

        logPageShow();
    }

    /**
     * Draws one LiveOptions. fullScreen means a start is in progress: inputs lock, the start,
     * settings and purchase controls hide, and the loading view spins. Otherwise inputs unlock and
     * audioOnly picks the button label, Retry after a failure or Start. The status text shows
     * streamTitle in both modes, and a null title clears it. A null options does nothing.
     */
    private void updateLiveUi(View settingsButton, TextView liveStartButton, TextView statusText, View loadingView, LiveOptions options) {
        if(options == null) {
            return;
        }

        if(options.fullScreen) {
            settingsButton.setVisibility(View.GONE);
            purchaseIcon.setVisibility(View.GONE);
            liveStartButton.setVisibility(View.INVISIBLE);

            statusText.setVisibility(View.VISIBLE);

            streamNameInput.setEnabled(false);

            categorySelector.setEnabled(false);
            categoryContainer.setClickable(false);

            // One linear counter-clockwise turn about the view's centre every 500 ms, repeated
            // forever; clearing first replaces any rotation already running.
            RotateAnimation anim = new RotateAnimation(0, -360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            anim.setDuration(500);
            anim.setRepeatCount(Animation.INFINITE);
            anim.setInterpolator(new LinearInterpolator());
            loadingView.clearAnimation();
            loadingView.startAnimation(anim);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            settingsButton.setVisibility(View.VISIBLE);
            // The purchase icon comes back only when the premium gate is on; otherwise it keeps
            // its current visibility.
            if (PremiumGate.isPremiumFeatureEnabled()) {
                purchaseIcon.setVisibility(View.VISIBLE);
            }
            liveStartButton.setVisibility(View.VISIBLE);

            streamNameInput.setEnabled(true);

            categorySelector.setEnabled(true);
            categoryContainer.setClickable(true);

            loadingView.clearAnimation();
            loadingView.setVisibility(View.GONE);

            if(options.audioOnly) {
                liveStartButton.setText(R.string.fenix_common_retry);
            } else {
                liveStartButton.setText(R.string.fenix_common_start);
            }
        }
        statusText.setText(options.streamTitle);
    }

    /**
     * An empty or null category shows the choose prompt and a pick icon. A set category shows its
     * name and a delete icon, matching onClick, where the selector clears a set category or opens
     * the search.
     */
    private void updateCategoryView(TextView categoryLabel, String text) {
        categoryLabel.setText(TextUtils.isEmpty(text) ? getString(R.string.fenix_live_choose_category) : text);
        categoryLabel.requestLayout();
        categorySelector.setImageResource(TextUtils.isEmpty(text) ? R.drawable.fenix_live_list_select_dir_icon : R.drawable.fenix_live_category_delete_icon);
    }

    /**
     * Static analytics event named show with page twitch_live_create; onCreate sends it once per
     * creation.
     */
    public static void logPageShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "twitch_live_create");
        AnalyticsReporter.logEvent("show", bundle);
    }

    @Override
    public void registerQuitReceiver() {
        reportPageShow();
    }

    /**
     * The inventory is processed off the main thread; onInventoryResult posts its view work back
     * to the UI thread at the end.
     */
    @Override
    public void onInventoryLoaded(final int response, final SkuCache inventory) {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                onInventoryResult(response, inventory);
            }
        });
    }

    private void onInventoryResult(int response, SkuCache inventory) {
        Logger.debug(TAG, "Query inventory finished.");

        // Any non-zero response counts as a failed query, and the premium state is left as it was.
        if (response != 0) {
            Logger.error(TAG, "Failed to query inventory: " + response);
            return;
        }
        Logger.debug(TAG, "Query inventory was successful.");

        // When the verified subscription differs from the previous sandboxMode, premiumReported
        // resets so the entrance-show event is logged again for the new state.
        boolean newSandboxMode = BillingUtils.verifySubscription(inventory, this);
        if (sandboxMode != newSandboxMode) {
            premiumReported = false;
        }
        sandboxMode = newSandboxMode;

        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshPremiumState();
            }
        });
    }

    private void refreshPremiumState() {
        logSetupEvent();
    }

    @Override
    public void unregisterQuitReceiver() {
        // Forces the unsubscribed state: clears the flag and the premium config, closes premium
        // features, then redraws the entrance icon.
        sandboxMode = false;
        PremiumConfig.getInstance(this).setSubscribed(false);
        PremiumCommonUtils.closePremiumFeatures(this);
        logSetupEvent();
    }

    /**
     * Draws the premium entrance. With the gate on, sandboxMode picks the local entrance icon;
     * otherwise the unsubscribed icon is loaded through Glide as ARGB_8888 with full disk caching.
     * The icon then becomes visible and clickable, and its show event is logged once per state.
     * The liveness check stops a late UI-thread post from touching a finished activity.
     */
    private void logSetupEvent() {
        if (!isActivityAlive(this)) {
            return;
        }
        if (PremiumGate.isPremiumFeatureEnabled()) {
            if (sandboxMode) {
                purchaseIcon.setImageResource(R.drawable.fenix_premium_entrance_icon);
            } else {
                GlideHelper.requestManager(this)
                        .asBitmap()
                        .dontAnimate()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .load(Integer.valueOf(R.drawable.fenix_unsub_entrance_icon))
                        .into(purchaseIcon);
            }
            purchaseIcon.setVisibility(View.VISIBLE);
            purchaseIcon.setOnClickListener(this);

            if (!premiumReported) {
                premiumReported = true;
                BillingLogger.logEntranceShow("twitch", sandboxMode);
            }
        } else {
            purchaseIcon.setVisibility(View.GONE);
        }
    }

    private void observeAccountInfo() {
        loginInfoViewModel.observeRefreshedInfo(this, (accountInfo) -> updateAccountPhoto(accountInfo));
    }

    /**
     * A null account shows the default avatar, and Glide uses the same image as placeholder and on
     * load error.
     */
    private void updateAccountPhoto(AccountInfo accountInfo) {
        if (accountInfo != null) {
            GlideHelper.requestManager(this).load(accountInfo.getAvatarUrl())
                    .placeholder(R.drawable.fenix_live_default_icon_big)
                    .error(R.drawable.fenix_live_default_icon_big).into(accountPhoto);
        } else {
            accountPhoto.setImageResource(R.drawable.fenix_live_default_icon_big);
        }
    }

    private void refreshLoginInfo() {
        loginInfoViewModel.refresh();
    }

    private void restoreStreamName() {
        String savedName = TwitchPrefs.getInstance(this).getCustomLiveInfo();
        streamNameInput.setText(savedName);
        streamNameInput.setSelection(savedName.length());
    }

    @Override
    public String getPageName() {
        return this.getClass().getName();
    }


    /**
     * Warns before streaming over mobile data: confirm starts the stream, cancel only closes the
     * dialog.
     */
    private void showMobileDataDialog(Context context) {
        View titleLayout = LayoutInflater.from(context).inflate(R.layout.fenix_emoji_dialog_layout, null);
        titleLayout.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((ImageView)titleLayout.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.fenix_delete_dialog_icon);
        ((TextView)titleLayout.findViewById(R.id.emoji_message)).setText(R.string.fenix_use_mobile_network_with_live_stream);

        new CustomDialog.CustomDialogBuilder(context)
                .setView(titleLayout)
                .setPositiveButton(R.string.fenix_common_confirm, (d, w) -> confirmStartLive(d, w))
                .setNegativeButton(R.string.fenix_common_cancel, (d, w) -> dismissMobileDataDialog(d, w))
                .setCancelable(true)
                .show();
    }

    private void confirmStartLive(DialogInterface dialog, int which) {
        startLive();
        dialog.dismiss();
    }

    private static void dismissMobileDataDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Does nothing unless Twitch is the active platform. An empty title falls back to the hint
     * text. State moves into busy mode with a connecting message before the streamer is asked to
     * start, and the outcome arrives later through the listeners.
     */
    private void startLive() {
        if (!onCancel()) {
            return;
        }
        String title = streamNameInput.getText().toString();
        if (TextUtils.isEmpty(title)) {
            title = streamNameInput.getHint().toString();
        }
        Logger.debug(TAG, "Start live:" + title);

        liveController.setStreamTitle(title);

        // A null state stays null when posted, and updateLiveUi ignores it.
        LiveOptions options = twitchViewModel.getState().getValue();
        if(options != null) {
            options.audioOnly = false;
            options.fullScreen = true;
            options.streamTitle = getString(R.string.fenix_connect_to_twitch);
        }
        twitchViewModel.getState().setValue(options);

        liveService.startLive(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.live_start_button) {
            // The start click is reported only when the view model says the user is not logged in.
            if(!twitchViewModel.isLoggedIn()) {
                LiveAnalytics.reportStartLiveClick("twitch_live_create");
            }
            // Checks run in this order: a recording in progress blocks the start, then no network,
            // then mobile data asks first; only otherwise does the stream start at once.
            if (RecordingState2.isRecording) {
                ToastUtils.showLongToast(R.string.fenix_can_not_start_live_while_record);
                return;
            }

            if (!NetworkUtils.isNetworkAvailable(this, false)) {
                ToastUtils.showLongToast(R.string.fenix_failed_to_stream_live_with_no_network);
                return;
            }

            // 4: mobile network
            if(NetworkUtils.getNetworkType(this) == NetworkUtils.TYPE_MOBILE) {
                showMobileDataDialog(this);
                return;
            }

            startLive();
        } else if (id == R.id.live_settings) {
            TwitchLiveSettingActivity.start(this);
        } else if (id == R.id.live_close) {
            stopLive();
        } else if (id == R.id.live_stream_category_container) {
            // The search dialog reports its choice through onCategorySelected.
            TwitchSearchDialog dialog = new TwitchSearchDialog(this);
            dialog.setOnItemSelectedListener(this::onCategorySelected);
            dialog.show();
        } else if (id == R.id.live_stream_category_selector) {
            // A set category is cleared from the label and prefs; with none set, the click is
            // forwarded to the container, which opens the search dialog.
            if(!TextUtils.isEmpty(twitchViewModel.getText().getValue())) {
                twitchViewModel.setText(null);
                TwitchPrefs.getInstance(this).setCategory(null);
            } else {
                categoryContainer.performClick();
            }
        } else if (id == R.id.live_purchase) {
            BillingLogger.logEntranceClick("twitch", sandboxMode);
            PremiumSubActivity.start(this, "twitch");
        }
    }

    /**
     * Only GameItem selections are accepted. The name goes to the label and the account, and the
     * whole item is saved as JSON so that onCreate can restore it.
     */
    private void onCategorySelected(Object item) {
        if(item instanceof GameItem) {
            GameItem  game = (GameItem)item;
            Logger.debug(TAG, "category is " + game.gameName);
            twitchViewModel.setText(game.gameName);
            liveController.setLogin(game.gameName);
            TwitchPrefs.getInstance(this).setCategory(TwitchJsonUtils.toJson(game));
        } else {
            Logger.debug(TAG, "selected item is not GameInfo!!!");
        }
    }

    /**
     * While streaming, the state returns to idle with no message and the streamer is asked to
     * stop; otherwise the platform is released. The close button and the back key both end up
     * here.
     */
    private void stopLive() {
        if(twitchViewModel.isStreaming()) {
            LiveOptions options = twitchViewModel.getState().getValue();
            if(options != null) {
                options.audioOnly = false;
                options.streamTitle = null;
                options.fullScreen = false;
            }
            twitchViewModel.getState().setValue(options);
            liveService.stopLive();
        }
        else {
            PlatformManager.releasePlatform(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // finish does not end this method, so the premium checks below still run once.
        if (!onCancel()) {
            Logger.debug(TAG, "Current platform is not twitch, quit!");
            finish();
        }

        if (PremiumGate.isPremiumFeatureEnabled()) {
            if (onShow()) {
                reportPageShow();
            } else {
                if (!setupInProgress) {
                    onHide();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered in onStart and removed only in onDestroy, so they stay attached while the
        // activity is in the background.
        liveService.addListener(sessionListener);
        liveService.addLiveListener(streamListener);
        liveService.setPermissionListener(permissionListener);
        StreamStateHolder.addStateListener(liveStatusObserver);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling keeps the request's error callback from opening the two-factor dialog after
        // the activity is gone.
        if (liveStartTask != null) {
            liveStartTask.cancel();
            liveStartTask = null;
        }
        // Null only when onCreate finished early for a missing token, in which case nothing was
        // registered.
        if (liveService == null) {
            return;
        }
        liveService.removeListener(sessionListener);
        liveService.removeLiveListener(streamListener);
        liveService.setPermissionListener(null);
        StreamStateHolder.removeStateListener(liveStatusObserver);
    }

    @Override
    public void onBackPressed() {
        stopLive();
    }

    /**
     * Success saves the typed title for restoreStreamName and closes the screen. Both failures set
     * audioOnly so the button reads Retry beside an error message, and leave fullScreen for
     * onLiveStatusChanged to clear.
     */
    private LiveStreamManager.LiveListener streamListener = new LiveStreamManager.LiveListener() {
        @Override
        public void onStreamStarted() {
            String title = streamNameInput.getText().toString();
            TwitchPrefs.getInstance(TwitchCreateLiveActivity.this).setCustomLiveInfo(title);
            finish();
        }

        @Override
        public void onEncodeFailed(Exception e) {
            LiveOptions options = twitchViewModel.getState().getValue();
            if(options != null) {
                options.audioOnly = true;
                options.streamTitle = getString(R.string.fenix_live_stream_encode_error);
            }
            twitchViewModel.getState().setValue(options);
        }

        @Override
        public void onConnectFailed(String msg) {
            LiveOptions options = twitchViewModel.getState().getValue();
            if(options != null) {
                options.audioOnly = true;
                options.streamTitle = getString(R.string.fenix_fail_to_connect_twitch);
            }
            twitchViewModel.getState().setValue(options);
        }


    };

    /**
     * onReady closes the screen, timeout and error share handleStartFailure, and onCancel reruns
     * prepareLiveSession, which may lead to the two-factor prompt.
     */
    private TwitchLiveStreamer.StreamingListener sessionListener = new TwitchLiveStreamer.StreamingListener() {
        @Override
        public void onReady() {
            finish();
        }

        @Override
        public void onTimeout() {
            handleStartFailure();
        }

        @Override
        public void onError(Exception e) {
            handleStartFailure();
        }

        @Override
        public void onCancel() {
            Logger.debug(TAG, "TwitchCreateLiveActivity....onNeedDoubleCheck.....");
            prepareLiveSession();
        }

        // Shows a toast and switches the button to Retry with the connect-failure message.
        private void handleStartFailure() {
            Logger.debug(TAG, "failed to live start");
            ToastUtils.showLongToast(R.string.fenix_fail_to_connect_twitch);
            LiveOptions options = twitchViewModel.getState().getValue();
            if(options != null) {
                options.audioOnly = true;
                options.streamTitle = getString(R.string.fenix_fail_to_connect_twitch);
            }
            twitchViewModel.getState().setValue(options);
        }
    };

    /**
     * A permission denial shows the permission tip with the Retry label.
     */
    private LiveStreamManager.PermissionListener permissionListener = new LiveStreamManager.PermissionListener() {
        @Override
        public void onDenied() {
            LiveOptions options = twitchViewModel.getState().getValue();
            if(options != null) {
                options.audioOnly = true;
                options.streamTitle = getString(R.string.fenix_no_permission_tip);
            }
            twitchViewModel.getState().setValue(options);
        }

        @Override
        public void onGranted() {

        }
    };

    private Observer<LiveStreamManager.LiveState> liveStatusObserver = (state) -> onLiveStatusChanged(state);

    /**
     * A null or STOPPED state clears only fullScreen. The inputs unlock, and any error text and
     * Retry label set by a failure listener stay in place.
     */
    private void onLiveStatusChanged(LiveStreamManager.LiveState state) {
        if(state == null || state == LiveStreamManager.LiveState.STOPPED) {
            LiveOptions options = twitchViewModel.getState().getValue();
            if(options != null) {
                options.fullScreen = false;
            }
            twitchViewModel.getState().setValue(options);
        }
    }

    /**
     * Any earlier request is cancelled first, so at most one is pending. A logged-out user closes
     * the screen. A successful result is discarded; of the errors, only code 7 acts.
     */
    private void prepareLiveSession() {
        if (liveStartTask != null) {
            liveStartTask.cancel();
            liveStartTask = null;
        }
        if (!TwitchLoginManager.getInstance().isLoggedIn()) {
            finish();
            return;
        }

        liveStartTask = TwitchApi2.obtainUserInfo(OAuthHelper.getAuthorizationHeader(), new TwitchApi2.UserInfoCallback() {
            @Override
            public void onUserInfo(LiveStartResult result) {
                liveStartTask = null;
            }

            @Override
            public void onError(int code, Exception e) {
                liveStartTask = null;
                // 7: two-factor authentication is required
                if (code == 7) {
                    showTwoFactorDialog();
                }
            }
        });
    }

    /**
     * Explains that two-factor authentication is needed; the single button leads to the web setup
     * page.
     */
    private void showTwoFactorDialog() {
        View parent = LayoutInflater.from(this).inflate(R.layout.fenix_emoji_dialog_layout, null);

        ImageView iconView = parent.findViewById(R.id.emoji_icon);
        iconView.setImageResource(R.drawable.fenix_notification_perm_guidance_icon);
        parent.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView messageView = parent.findViewById(R.id.emoji_message);
        messageView.setText(R.string.fenix_twitch_two_factor_auth_prompt);

        new CustomDialog.CustomDialogBuilder(this)
                .setTitle(null)
                .setCancelable(true)
                .setView(parent)
                .setPositiveButton(R.string.fenix_twitch_enable_two_factor_auth_text, (dialog, which) -> dismissDialog(dialog, which))
                .create()
                .show();
    }

    /**
     * Dismisses the dialog first, then opens the auth page for a result under
     * REQUEST_CODE_RESOLUTION.
     */
    private void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();

        TwitchDoubleCheckAuthActivity.start(this, REQUEST_CODE_RESOLUTION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // TwitchDoubleCheckAuthActivity returns RESULT_OK both on reaching the security settings
        // page and on back press, so either path refreshes login info.
        if (requestCode == REQUEST_CODE_RESOLUTION && resultCode == Activity.RESULT_OK) {
            refreshLoginInfo();
        }
    }

    @Override
    public String getAffinity() {
        return "twitch";
    }
}
