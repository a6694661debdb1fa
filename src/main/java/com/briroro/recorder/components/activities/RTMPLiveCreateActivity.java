/*
 * Shows the default RTMP server's name, URL and stream key, and starts a live stream to it.
 * onCreate wires two view models: the server list flows into showServerInfo, which fills the views
 * and applies the server to the RTMP settings. Live states from StreamStateHolder go through
 * handleLiveState into the featureEnabled and loading values, whose observers enable the buttons
 * and show the loading bar. A start click passes the premium gate, a network check and an optional
 * mobile-data prompt before liveManager.startLive. A successful start finishes the screen, a
 * failure opens the error screen, and billing callbacks refresh the purchase icon.
 */
package com.briroro.recorder.components.activities;

import android.arch.lifecycle.Observer;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.facebook.stetho.common.LogUtil;
import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.ActivityHelper;
import com.briroro.recorder.BillingQuitBaseActivity;
import com.briroro.recorder.BillingLogger;
import com.briroro.recorder.BillingUtils;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.GlideHelper;
import com.briroro.recorder.LiveStreamManager;
import com.briroro.recorder.Logger;
import com.briroro.recorder.NetworkUtils;
import com.briroro.recorder.PlatformManager;
import com.briroro.recorder.PremiumCommonUtils;
import com.briroro.recorder.PremiumConfig;
import com.briroro.recorder.PremiumGate;
import com.briroro.recorder.RtmpEventTracker;
import com.briroro.recorder.RtmpPreferences;
import com.briroro.recorder.RtmpServer;
import com.briroro.recorder.RtmpServerSettings;
import com.briroro.recorder.RtmpStreamManager;
import com.briroro.recorder.SkuCache;
import com.briroro.recorder.StreamStateHolder;
import com.briroro.recorder.ThreadUtils;
import com.briroro.recorder.ToastUtils;
import android.arch.lifecycle.ViewModelProviders;
import com.briroro.recorder.module.live.platforms.rtmp.viewmodel.RtmpLiveCreateViewModel;
import com.briroro.recorder.module.live.platforms.rtmp.viewmodel.ServerManagerViewModel;

import java.util.List;

public class RTMPLiveCreateActivity extends BillingQuitBaseActivity implements View.OnClickListener {
    private static final String TAG = "RTMPLiveCreateActivity";

    /**
     * Intent extra key for the entry source; onCreate reads it into liveSource.
     */
    private static final String EXTRA_SOURCE = "source";

    /**
     * When liveSource equals this value, the page show is tracked as the Facebook create page and
     * a successful start marks the Facebook setting as shown.
     */
    private static final String SOURCE_FACEBOOK = "facebook";

    /**
     * The start and settings buttons are always enabled or disabled together by
     * setControlsEnabled.
     */
    private View startButton;

    private View settingsButton;

    private View closeButton;
    /**
     * Visible only while the premium feature is enabled; its image depends on sandboxMode and a
     * click opens the subscription page.
     */
    private ImageView purchaseIcon;

    /**
     * Its featureEnabled and loading values are written by handleLiveState and read by the
     * observers set in onCreate and by onBackPressed.
     */
    private RtmpLiveCreateViewModel liveCreateViewModel;
    private TextView serverNameView;
    private TextView serverAddrView;
    private TextView streamCipherView;

    private RtmpStreamManager liveManager;
    /**
     * Default server picked from the latest server list; when none is found the user is sent to
     * EditServerActivity instead.
     */
    private RtmpServer currentServer;
    private ServerManagerViewModel serverManagerViewModel;
    /**
     * RTMP platform settings from PlatformManager; receives the chosen server and supplies the URL
     * passed to event tracking.
     */
    private RtmpServerSettings liveConfig;

    /**
     * Created by initLoadingBar on the first start attempt, so loading changes before then are
     * ignored by setLoadingVisible.
     */
    private ProgressBar loadingBar;


    /**
     * Makes logEntranceShow fire once per sandboxMode value; handleInventoryResult resets it when
     * verification changes sandboxMode.
     */
    private boolean hasReportedPurchase;

    /**
     * May be null
     */
    private String liveSource;

    /**
     * Both callbacks do nothing; it is set on the manager in onCreate and replaced by null in
     * onDestroy.
     */
    private LiveStreamManager.PermissionListener emptyPublishListener = new LiveStreamManager.PermissionListener() {
        @Override
        public void onGranted() {

        }

        @Override
        public void onDenied() {

        }
    };

    /**
     * A failed fetch is tracked as "info_error" against the current server URL and opens the start
     * error screen.
     */
    private RtmpStreamManager.StreamStateListener managerErrorListener = new RtmpStreamManager.StreamStateListener() {
        @Override
        public void onFetchFailed() {
            RtmpEventTracker.trackStartLiveFail(liveConfig.getServerUrl(), "info_error");
            RTMPServerStartErrorActivity.launch(getApplicationContext());
        }
    };

    /**
     * Kept in a field so the same observer instance passed to addStateListener can be removed in
     * onDestroy.
     */
    private Observer<LiveStreamManager.LiveState> stateObserver = this::handleLiveState;


    private LiveStreamManager.LiveListener publishListener = new LiveStreamManager.LiveListener() {
        @Override
        public void onStreamStarted() {
            Logger.i(TAG, "PublishListener.onStreamingStart()");
            RtmpEventTracker.trackStartLiveSuccess(liveConfig.getServerUrl());

            // Uses the constant as receiver so a null liveSource simply fails the check.
            if (SOURCE_FACEBOOK.equals(liveSource)) {
                RtmpPreferences.getInstance(RTMPLiveCreateActivity.this).markFacebookSettingShown();
            }

            finish();
        }

        @Override
        public void onEncodeFailed(Exception e) {
            Logger.i(TAG, "PublishListener.onLiveEncodeError():" + e.getMessage());
        }

        @Override
        public void onConnectFailed(String infoType) {
            Logger.i(TAG, "PublishListener.onConnectServerFailed()");
            // Only "connect_failed" opens the error screen; any other infoType is just logged.
            if (infoType.equals("connect_failed")) {
                RtmpEventTracker.trackStartLiveFail(liveConfig.getServerUrl(), "info_error");
                RTMPServerStartErrorActivity.launch(getApplicationContext());
            }

        }
    };

    /**
     * FLAG_ACTIVITY_NEW_TASK lets callers start this from a non-activity context such as the
     * application context.
     */
    public static void launch(Context context) {
        Intent activity = new Intent(context, RTMPLiveCreateActivity.class);
        activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(activity);
    }

    /**
     * Same as launch, but also stores the source extra that onCreate reads into liveSource.
     */
    public static void launchWithSource(Context context, String source) {
        Intent activity = new Intent(context, RTMPLiveCreateActivity.class);
        activity.putExtra(EXTRA_SOURCE, source);
        activity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.applyWindowFlags(this);
        ActivityHelper.applyTheme(this);
        setContentView(R.layout.fenix_live_rtmp_live_create_activity);

        final Intent intent = getIntent();
        liveSource = intent.getStringExtra(EXTRA_SOURCE);

        serverNameView = findViewById(R.id.rtmp_name);
        serverAddrView = findViewById(R.id.rtmp_server_addr_content);
        streamCipherView = findViewById(R.id.rtmp_stream_cipher_content);

        purchaseIcon = findViewById(R.id.rtmp_purchase);

        startButton = findViewById(R.id.rtmp_start);
        startButton.setOnClickListener(this);

        settingsButton = findViewById(R.id.rtmp_settings);
        settingsButton.setOnClickListener(this);

        closeButton = findViewById(R.id.rtmp_close);
        closeButton.setOnClickListener(this);

        onHide();
        // liveConfig is assigned before the server list observer is added because showServerInfo
        // calls applyServer on it.
        liveConfig = (RtmpServerSettings) PlatformManager
                .selectPlatform(PlatformManager.PlatformType.RTMP);

        serverManagerViewModel = ViewModelProviders.of(this).get(ServerManagerViewModel.class);
        serverManagerViewModel.getServerList().observe(this, list -> showServerInfo(list));

        liveCreateViewModel = ViewModelProviders.of(this).get(RtmpLiveCreateViewModel.class);
        liveCreateViewModel.getFeatureEnabled().observe(this, enable -> setControlsEnabled(enable));
        liveCreateViewModel.getLoading().observe(this, loading -> setLoadingVisible(loading));

        if (SOURCE_FACEBOOK.equals(liveSource)) {
            RtmpEventTracker.trackFacebookCreateShow();
        } else {
            RtmpEventTracker.trackLaunchPageShow();
        }

        // The listeners registered here are removed again in onDestroy.
        liveManager = (RtmpStreamManager) PlatformManager.getStreamController();
        liveManager.addLiveListener(publishListener);
        liveManager.addListener(managerErrorListener);
        liveManager.setPermissionListener(emptyPublishListener);

        StreamStateHolder.addStateListener(stateObserver);
    }

    /**
     * findDefaultServer chooses the server; with none, the edit screen opens with source
     * "entrance", otherwise the views are filled and the server is applied to liveConfig.
     */
    private void showServerInfo(List<RtmpServer> loadedServers) {
        currentServer = serverManagerViewModel.findDefaultServer(loadedServers);

        if (currentServer == null) {
            EditServerActivity.launchFromSource(this, "entrance");
        } else {
            serverNameView.setText(currentServer.getName());
            serverAddrView.setText(currentServer.getServerUrl());

            // With a null or empty password, the stream key title, value and divider turn
            // INVISIBLE, keeping their layout space.
            if (TextUtils.isEmpty(currentServer.getPassword())) {
                findViewById(R.id.rtmp_stream_cipher_title).setVisibility(View.INVISIBLE);
                findViewById(R.id.rtmp_stream_cipher_content).setVisibility(View.INVISIBLE);
                findViewById(R.id.rtmp_item_line2).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.rtmp_stream_cipher_title).setVisibility(View.VISIBLE);
                findViewById(R.id.rtmp_stream_cipher_content).setVisibility(View.VISIBLE);
                findViewById(R.id.rtmp_item_line2).setVisibility(View.VISIBLE);
                streamCipherView.setText(currentServer.getPassword());
            }

            liveConfig.applyServer(currentServer);
        }
    }

    private void setControlsEnabled(Boolean enable) {
        // A null LiveData value leaves the buttons in their current state.
        if (enable == null) {
            return;
        }

        startButton.setEnabled(enable);
        settingsButton.setEnabled(enable);
    }

    private void setLoadingVisible(Boolean visible) {
        if (visible == null) {
            return;
        }
        if (loadingBar != null) {
            if (visible) {
                loadingBar.setVisibility(View.VISIBLE);
            } else {
                loadingBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void registerQuitReceiver() {
        reportPageShow();
    }

    @Override
    public void onInventoryLoaded(int result, SkuCache inventory) {
        // The billing callback may arrive on another thread, so handling is moved to the main
        // thread.
        ThreadUtils.runOnMainThread(() -> handleInventoryResult(result, inventory));
    }

    private void handleInventoryResult(int result, SkuCache inventory) {
        Logger.i(TAG, "Query inventory finished.");
        // Any non-zero result is treated as a failed query and only logged.
        if (result != 0) {
            Logger.e(TAG, "Failed to query inventory: " + result);
            return;
        }

        Logger.i(TAG, "Query inventory was successful.");

        boolean sandboxMode = BillingUtils.verifySubscription(inventory, this);
        // Example: sandboxMode false, then verification returns true, so the flag resets and the
        // next entrance update logs a show with true.
        if (this.sandboxMode != sandboxMode) {
            hasReportedPurchase = false;
        }
        this.sandboxMode = sandboxMode;

        // The entrance refresh is posted to run later on the main thread rather than run inline.
        ThreadUtils.runOnMainThreadLater(this::scheduleEntranceUpdate);
    }

    private void scheduleEntranceUpdate() {
        updatePurchaseEntrance();
    }

    /**
     * Clears sandboxMode, marks PremiumConfig as not subscribed, closes premium features, then
     * refreshes the icon.
     */
    @Override
    public void unregisterQuitReceiver() {
        sandboxMode = false;
        PremiumConfig.getInstance(this).setSubscribed(false);
        PremiumCommonUtils.closePremiumFeatures(this);
        updatePurchaseEntrance();
    }

    private void updatePurchaseEntrance() {
        // View and Glide updates are skipped once this activity is no longer alive.
        if (!isActivityAlive(this)) {
            return;
        }

        if (PremiumGate.isPremiumFeatureEnabled()) {
            // With sandboxMode the fixed entrance icon is set directly; otherwise the unsubscribed
            // icon loads through Glide as an ARGB_8888 bitmap with full disk caching.
            if (sandboxMode) {
                purchaseIcon.setImageResource(R.drawable.fenix_premium_entrance_icon);
            } else {
                GlideHelper.requestManager(this)
                        .asBitmap()
                        .dontAnimate()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .load(R.drawable.fenix_unsub_entrance_icon)
                        .into(purchaseIcon);
            }
            purchaseIcon.setOnClickListener(this);
            purchaseIcon.setVisibility(View.VISIBLE);

            if (!hasReportedPurchase) {
                hasReportedPurchase = true;
                BillingLogger.logEntranceShow("rtmp", sandboxMode);
            }
        } else {
            purchaseIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs only while the premium feature is enabled: a true onShow reports the page show,
        // otherwise onHide runs unless setupInProgress is set.
        if (PremiumGate.isPremiumFeatureEnabled()) {
            if (!onShow()) {
                if (!setupInProgress) {
                    onHide();
                }
            } else {
                reportPageShow();
            }
        }
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rtmp_start:
                // onStartClicked runs only through the premium gate, tagged "rtmp".
                PremiumGate.runIfPremium(RTMPLiveCreateActivity.this,
                        this::onStartClicked, "rtmp");
                break;
            case R.id.rtmp_close:
                // Close goes through onBackPressed so the same feature-enabled check decides
                // whether to leave or stop.
                onBackPressed();
                break;
            case R.id.rtmp_settings:
                RTMPLiveSettingActivity.launch(RTMPLiveCreateActivity.this);
                break;
            case R.id.rtmp_purchase:
                BillingLogger.logEntranceClick("rtmp", sandboxMode);
                PremiumSubActivity.start(this, "rtmp");
                break;
        }
    }

    /**
     * Tracks the click, then onCancel checks the network and starts the stream.
     */
    private void onStartClicked() {
        RtmpEventTracker.trackStartLiveClick();
        onCancel();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering stops the manager and StreamStateHolder from calling back into this
        // destroyed activity.
        if (liveManager != null) {
            liveManager.removeListener(managerErrorListener);
            liveManager.removeLiveListener(publishListener);
            liveManager.setPermissionListener(null);
        }

        StreamStateHolder.removeStateListener(stateObserver);
    }


    private void onCancel() {
        // With no network a toast is shown and nothing starts.
        if (!NetworkUtils.isNetworkAvailable(this, false)) {
            ToastUtils.showLongToast(R.string.fenix_failed_to_stream_live_with_no_network);
            return;
        }

        // Mobile data: ask before streaming over it
        if (NetworkUtils.getNetworkType(this) == NetworkUtils.TYPE_MOBILE) {
            // The positive button starts the stream; the negative one dismisses and tracks a
            // cancel.
            showConfirmDialog(this, getString(R.string.fenix_use_mobile_network_with_live_stream),
                    this::startLiveOnMobileConfirm, RTMPLiveCreateActivity::dismissDialog);
            return;
        }

        logSetupEvent();

    }

    /**
     * Starts the stream first, then closes the dialog.
     */
    private void startLiveOnMobileConfirm(DialogInterface dialog, int which) {
        logSetupEvent();
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
        RtmpEventTracker.trackStartCancelClick();
    }

    /**
     * With no manager nothing starts; otherwise the loading bar is created first so the FETCHING
     * state can show it.
     */
    private void logSetupEvent() {
        if (liveManager == null) {
            Logger.i(TAG, "manager is null");
            return;
        }
        initLoadingBar();

        liveManager.startLive(this);
    }


    private void showConfirmDialog(Context context, String text,
                                   DialogInterface.OnClickListener positive, DialogInterface.OnClickListener negative) {
        // Reuses the emoji dialog layout with its title hidden, a fixed icon and the given
        // message; the dialog can be cancelled.
        View dialogView = LayoutInflater.from(context)
                .inflate(R.layout.fenix_emoji_dialog_layout, null);

        dialogView.findViewById(R.id.emoji_title).setVisibility(View.GONE);

        ImageView icon = dialogView.findViewById(R.id.emoji_icon);
        icon.setImageResource(R.drawable.fenix_delete_dialog_icon);

        TextView message = dialogView.findViewById(R.id.emoji_message);
        message.setText(text);

        new CustomDialog.CustomDialogBuilder(context)
                .setView(dialogView)
                .setPositiveButton(R.string.fenix_common_confirm, positive)
                .setNegativeButton(R.string.fenix_common_cancel, negative)
                .setCancelable(true)
                .show();
    }

    private void initLoadingBar() {

        if (loadingBar == null) {
            // Indeterminate bar, hidden until the loading value becomes true.
            loadingBar = new ProgressBar(this);
            loadingBar.setIndeterminate(true);
            loadingBar.setProgressDrawable(
                    getDrawable(R.drawable.fenix_create_live_avatar_loading));
            loadingBar.setVisibility(View.GONE);
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Zero is the ConstraintLayout parent id, so constraining all four sides centres the
            // bar in the container.
            layoutParams.leftToLeft = 0;
            layoutParams.rightToRight = 0;
            layoutParams.topToTop = 0;
            layoutParams.bottomToBottom = 0;

            ViewGroup container = findViewById(R.id.container);
            container.addView(loadingBar, layoutParams);
        }
    }

    @Override
    public void onBackPressed() {
        Boolean featureEnabled = liveCreateViewModel.getFeatureEnabled().getValue();
        // Null or true means no start is in progress, so the screen closes and the platform is
        // released.
        if (featureEnabled == null || featureEnabled) {
            super.onBackPressed();
            PlatformManager.releasePlatform(this);
        } else {
            // While controls are disabled, back stops the stream, tracks a cancel and keeps the
            // screen open.
            if (liveManager != null) {
                liveManager.stopLive();
            }
            RtmpEventTracker.trackStartCancelClick();
        }
    }

    private void handleLiveState(LiveStreamManager.LiveState state) {
        // A null state counts as STOPPED: controls are re-enabled and loading hidden; PREPARED
        // disables controls; FETCHING shows loading; other states are ignored.
        if (state == null || state == LiveStreamManager.LiveState.STOPPED) {
            Logger.i(TAG, "LiveStateListener.onLiveStop()");
            liveCreateViewModel.getFeatureEnabled().setValue(true);
            liveCreateViewModel.getLoading().setValue(false);
        } else if (state == LiveStreamManager.LiveState.PREPARED) {
            Logger.i(TAG, "LiveStateListener.onPreparing()");
            liveCreateViewModel.getFeatureEnabled().setValue(false);
        } else if (state == LiveStreamManager.LiveState.FETCHING) {
            Logger.i(TAG, "LiveStateListener.onFetching()");
            liveCreateViewModel.getLoading().setValue(true);
        }
    }

    @Override
    public String getAffinity() {
        return "rtmp";
    }
}
