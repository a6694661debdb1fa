/*
 * Lets the user enter a stream name, a description and a visibility choice, then starts a YouTube
 * live stream through the shared stream controller. A start request first passes a recording check
 * and a network check. startLive then copies the inputs into the platform settings and asks the
 * session to start. Session callbacks only record hasError and statusMessage. updateControls turns
 * those fields, plus liveStarting, into the visible button, status and lock state; it runs when
 * the stream state observer fires, when an auth broadcast fails, or after a result. The screen
 * also shows a premium entrance, a VIP marker and a queue of one-time guide bubbles.
 */
package com.briroro.recorder.components.activities;

import android.arch.lifecycle.Observer;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.ActivityHelper;
import com.briroro.recorder.AccountInfo;
import com.briroro.recorder.AccountLoginRepository;
import com.briroro.recorder.Analytics2;
import com.briroro.recorder.BdussLogin;
import com.briroro.recorder.BillingQuitBaseActivity;
import com.briroro.recorder.BillingLogger;
import com.briroro.recorder.BillingUtils;
import com.briroro.recorder.ContactInfo;
import com.briroro.recorder.CustomDialog;
import com.briroro.recorder.DownloadClient;
import com.briroro.recorder.GlideHelper;
import com.briroro.recorder.GuideBubbleWindow;
import com.briroro.recorder.ItemSelectDialog;
import com.briroro.recorder.LiveAnalytics;
import com.briroro.recorder.LiveBroadcastSettings;
import com.briroro.recorder.LiveDialogs;
import com.briroro.recorder.LiveOptionsProvider;
import com.briroro.recorder.LiveSettings;
import com.briroro.recorder.LiveStreamManager;
import com.briroro.recorder.LiveToolsSettings;
import com.briroro.recorder.Logger;
import com.briroro.recorder.LocalBroadcaster;
import com.briroro.recorder.NetworkUtils;
import com.briroro.recorder.PlatformManager;
import com.briroro.recorder.PremiumCommonUtils;
import com.briroro.recorder.PremiumConfig;
import com.briroro.recorder.PremiumGate;
import com.briroro.recorder.RecordGuardHelper;
import com.briroro.recorder.RecordingState2;
import com.briroro.recorder.SkuCache;
import com.briroro.recorder.StreamStateHolder;
import com.briroro.recorder.ThreadUtils;
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.VideoTagHelper;
import android.arch.lifecycle.ViewModelProviders;
import com.briroro.recorder.VisibilityLabelHelper;
import com.briroro.recorder.YouTubeAnalytics;
import com.briroro.recorder.YoutubeCacheManager;
import com.briroro.recorder.YoutubeLiveSession;
import com.briroro.recorder.YoutubeRedHotSettings;
import com.briroro.recorder.module.account.viewmodel.LoginInfoViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Session listeners are added in onStart and removed in onDestroy. The auth receiver lives from
 * onCreate to onDestroy, and the VIP receiver from onResume to onStop.
 */
public class YoutubeCreateLiveActivity extends BillingQuitBaseActivity implements View.OnClickListener {

    private static final String TAG = "ytbcla";

    /**
     * Purchase entrance views are redrawn by updatePurchaseEntrance; vipIndicator follows the
     * stored VIP grant flag.
     */
    private View vipIndicator;
    private View purchaseEntrance;
    private ImageView purchaseIcon;

    private ImageView accountPhoto;
    private FrameLayout accountPhotoLayout;
    private EditText streamNameEdit;
    private EditText streamDescEdit;
    private View settingsView;
    private View settingsDot;
    private View toolView;
    private View toolDot;
    private View closeView;
    private TextView statusText;
    private TextView startButton;
    private View loadingView;

    /**
     * YouTube platform settings returned by selectPlatform. startLive writes the name, description
     * and stream values into it before each start.
     */
    private LiveBroadcastSettings youtubeLive;
    /**
     * Holds the saved visibility choice shown in targetText and offered in the selection dialog.
     */
    private LiveOptionsProvider targetManager;

    /**
     * Shared stream controller. This activity attaches its three listeners to it in onStart.
     */
    private YoutubeLiveSession liveManager;

    /**
     * Set by session callbacks when a start fails. It makes updateControls label the button Retry
     * instead of Start, and it keeps the next press out of the start-click analytics.
     */
    private boolean hasError = false;
    /**
     * Text that updateControls puts in statusText; null or empty clears the status line.
     */
    private String statusMessage = null;
    /**
     * True from startLive until the state observer reports STOPPED or null, an auth failure
     * arrives, or a result with request code 1 comes back. While true, the inputs are locked, the
     * purchase entrance is hidden and no tips are shown.
     */
    private boolean liveStarting = false;
    /**
     * App name plus contact text. It is appended under the user's description, or used as the
     * whole description when the box is empty, and it also sets the description length limit.
     */
    private String liveTitle;
    private TipQueue tipQueue;
    private View targetContainer;
    private TextView targetText;

    /**
     * Whether the purchase entrance show event has been logged. It is reset when the verified
     * subscription state changes, so the next show is logged once more.
     */
    private boolean purchaseTracked;
    /**
     * Copied from the relogin extra by readIntentExtras; when it is true, onNewIntent wipes the
     * form.
     */
    private boolean reLogin;

    /**
     * Receives the pick from the visibility dialog opened in onClick.
     */
    private ItemSelectDialog.OnOptionSelectedListener targetListener = new ItemSelectDialog.OnOptionSelectedListener() {
        @Override
        public void onOptionSelected(View view, int position, ItemSelectDialog.OptionSelection item) {
            // Updates the label and stores the choice through setSavedTitle.
            targetText.setText(item.label);
            targetManager.setSavedTitle(item.value);
        }
    };

    /**
     * Local receiver for LIVE_AUTH. It handles only broadcasts tagged live_stream_create (the tag
     * onRecoverIntent passes to the authorization screen) or avatar_manager; any other sender is
     * only logged.
     */
    private BroadcastReceiver authReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), "LIVE_AUTH")) {
                String from = intent.getStringExtra("from");
                Logger.info(TAG, "action_live_auth:" + from);
                if (TextUtils.equals(from, "live_stream_create")
                        || TextUtils.equals(from, "avatar_manager")) {
                    // A missing auth_result counts as a failure.
                    boolean extra = intent.getBooleanExtra("auth_result", false);
                    Logger.info(TAG, "LiveStreamManager, action_live_auth:" + extra);
                    if (extra) {
                        // On success the whole start is retried, network check included.
                        startLiveWithNetworkCheck();
                    } else {
                        Logger.info(TAG, "onLiveAuthFailed");
                        String appName = getString(com.tencent.bugly.crashreport.R.string.app_name);
                        ToastUtils.showToast(getString(R.string.fenix_obtail_permission_prompt, appName, appName));
                        // On failure the button stays on Start rather than Retry, and the controls
                        // are refreshed directly here.
                        hasError = false;
                        liveStarting = false;
                        statusMessage = getString(R.string.fenix_obtail_permission_prompt, appName, appName);
                        updateControls();
                    }
                }
            }
        }
    };

    /**
     * Calls onAuthStateChanged on each stream state change from StreamStateHolder; this is how the
     * status set by the callbacks reaches the view.
     */
    Observer<LiveStreamManager.LiveState> authStateListener = YoutubeCreateLiveActivity.this::onAuthStateChanged;

    /**
     * Opens this screen in a new task by sending a PendingIntent with request code 2.
     * FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, so the latest relogin
     * value is the one delivered. A canceled intent is ignored and nothing opens.
     */
    public static void start(Context context, boolean reLogin) {
        Intent intent = new Intent(context, YoutubeCreateLiveActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("relogin", reLogin);
        try {
            PendingIntent.getActivity(context, 2,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT).send();
        } catch (PendingIntent.CanceledException ignored) {
        }
    }

    /**
     * True only when the current platform is YouTube. When it is false, startLive returns early
     * and onResume finishes the activity.
     */
    private static boolean onCancel() {
        return PlatformManager.isPlatform(PlatformManager.PlatformType.YOUTUBE);
    }

    /**
     * A null intent leaves reLogin unchanged.
     */
    private void readIntentExtras(Intent intent) {
        if (intent != null) {
            reLogin = intent.getBooleanExtra("relogin", false);
            Logger.info(TAG, "reward reLogin:" + reLogin);
        }
    }

    /**
     * Resets the live tool settings when logged in; runs on create and again on a relogin intent.
     */
    private void logSetupEvent() {
        if (BdussLogin.isLoggedIn()) {
            LiveToolsSettings.getInstance(this).resetLiveSettings();
        }
    }

    /**
     * A denial marks an error with a permission tip; a grant needs no action here.
     */
    LiveStreamManager.PermissionListener liveCallback = new LiveStreamManager.PermissionListener() {
        @Override
        public void onDenied() {
            hasError = true;
            statusMessage = getString(R.string.fenix_no_permission_tip);
        }

        @Override
        public void onGranted() {
        }
    };

    LiveStreamManager.LiveListener connectCallback = new LiveStreamManager.LiveListener() {
        @Override
        public void onStreamStarted() {
            // The raw name and description are stored, without the suffix or hashtags, so
            // restoreStreamName and restoreStreamDesc refill the form next time; then the screen
            // closes.
            statusMessage = getString(R.string.fenix_success_to_connected_youtube);
            String streamName = streamNameEdit.getText().toString();
            String description = streamDescEdit.getText().toString();
            LiveSettings.getInstance(YoutubeCreateLiveActivity.this).setClientIdToken(streamName);
            LiveSettings.getInstance(YoutubeCreateLiveActivity.this).setClientId(description);
            finish();
        }

        @Override
        public void onEncodeFailed(Exception e) {
            hasError = true;
            statusMessage = getString(R.string.fenix_live_stream_encode_error);
        }

        @Override
        public void onConnectFailed(String msg) {
            Logger.info(TAG, "onConnectServerFailed");
            hasError = true;
            statusMessage = getString(R.string.fenix_failed_to_connect_youtube);
        }
    };

    /**
     * Each callback sets statusMessage and hasError but none calls updateControls; the view
     * catches up when authStateListener fires. onNeedVerify, onQuotaExceeded, onRecoverIntent and
     * onServerError clear both fields, so the button stays on Start.
     */
    YoutubeLiveSession.YoutubeLiveListener liveStateCallback = new YoutubeLiveSession.YoutubeLiveListener() {
        @Override
        public void onStartException() {
            String failedReason = getString(R.string.fenix_failed_to_connect_youtube);
            LiveDialogs.showYoutubeConnectFailed(YoutubeCreateLiveActivity.this);
            Analytics2.logStartFailed();
            // A failed start also turns the Rcyff option off if it was on, and logs that change.
            if (LiveToolsSettings.getInstance(YoutubeCreateLiveActivity.this).isRcyffEnabled()) {
                LiveToolsSettings.getInstance(YoutubeCreateLiveActivity.this).setRcyffEnabled(false);
                Analytics2.logRcyffDisabled();
            }
            statusMessage = failedReason;
            ToastUtils.showLongToast(statusMessage);
            Logger.info(TAG, "failed to live start");
            hasError = true;
        }

        @Override
        public void onTimeout() {
            statusMessage = getString(R.string.fenix_failed_to_connect_youtube);
            ToastUtils.showToast(statusMessage);
            hasError = true;
        }

        @Override
        public void onUserEnableLive() {
            statusMessage = getString(R.string.fenix_live_enabled__by_youtube_reason);
            ToastUtils.showToast(statusMessage);
            Logger.info(TAG, "failed to live start");
            hasError = true;
        }

        @Override
        public void onNeedVerify() {
            LiveDialogs.showVerifiedAccountPrompt(YoutubeCreateLiveActivity.this);
            statusMessage = null;
            hasError = false;
        }

        @Override
        public void onQuotaExceeded() {
            statusMessage = null;
            ToastUtils.showToast(R.string.fenix_live_enabled__by_youtube_reason);
            hasError = false;
        }

        @Override
        public void onInvalidTitle(String msg) {
            // A null or empty message falls back to the generic connect failure text;
            // onInvalidDescription does the same.
            if (TextUtils.isEmpty(msg)) {
                msg = getString(R.string.fenix_failed_to_connect_youtube);
            }
            statusMessage = msg;
            ToastUtils.showLongToast(statusMessage);
            hasError = true;
        }

        @Override
        public void onInvalidDescription(String msg) {
            if (TextUtils.isEmpty(msg)) {
                msg = getString(R.string.fenix_failed_to_connect_youtube);
            }
            statusMessage = msg;
            ToastUtils.showLongToast(statusMessage);
            hasError = true;
        }

        @Override
        public void onInvalidEndTime(String msg) {
            // Shows a dialog and keeps the given message as the status, even when it is null.
            LiveDialogs.showFixProblemDialog(YoutubeCreateLiveActivity.this);
            YouTubeAnalytics.logFixConfusionShown();
            statusMessage = msg;
            hasError = true;
        }

        @Override
        public void onRecoverIntent(Intent intent) {
            // Hands the recovery intent to the authorization screen under the same tag that
            // authReceiver accepts.
            YoutubeAuthorizationActivity.launch(YoutubeCreateLiveActivity.this, intent, "live_stream_create");
            statusMessage = null;
            hasError = false;
        }

        @Override
        public void onServerError() {
            ToastUtils.showToast(R.string.fenix_account_happen_problem_prompt);
            statusMessage = null;
            hasError = false;
        }

        @Override
        public void onInvalidCategory(String reason) {
            // Only null falls back to the default text; an empty reason is shown as is, unlike
            // onInvalidTitle.
            if (reason == null) {
                reason = getString(R.string.fenix_failed_to_connect_youtube);
            }
            statusMessage = reason;
            ToastUtils.showLongToast(statusMessage);
            Logger.info(TAG, "failed to live start");
            hasError = true;
        }
    };

    /**
     * The settings dot shows while the subtype badge is pending or the record guard is on.
     */
    private boolean shouldShowSettingsDot() {
        return YoutubeRedHotSettings.isSubtypeBadgeShown() || RecordGuardHelper.isGuardEnabled();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.applyStatusBar(this);
        ActivityHelper.applyNavigationBar(this);
        readIntentExtras(getIntent());
        setContentView(R.layout.fenix_live_ytb_create_live_layout);
        tipQueue = new TipQueue(this);
        // getStreamController is read only after selectPlatform has chosen YouTube.
        youtubeLive = (LiveBroadcastSettings) PlatformManager.selectPlatform(PlatformManager.PlatformType.YOUTUBE);
        liveManager = (YoutubeLiveSession) PlatformManager.getStreamController();
        targetManager = new LiveOptionsProvider(this);
        streamNameEdit = findViewById(R.id.live_stream_name);
        streamDescEdit = findViewById(R.id.live_stream_desc);
        accountPhotoLayout = findViewById(R.id.live_account_photo_layout);
        accountPhoto = findViewById(R.id.live_account_photo);
        startButton = findViewById(R.id.live_start_button);
        settingsView = findViewById(R.id.live_settings);
        settingsDot = findViewById(R.id.live_settings_dot);
        toolView = findViewById(R.id.live_tool);
        toolDot = findViewById(R.id.live_tool_dot);
        closeView = findViewById(R.id.live_close);
        statusText = findViewById(R.id.live_stream_status);
        loadingView = findViewById(R.id.loading_view);
        targetContainer = findViewById(R.id.live_stream_target_container);
        targetText = findViewById(R.id.live_stream_target);
        // Badge dots start from the stored badge flags; clicking settings or tools clears them.
        settingsDot.setVisibility(shouldShowSettingsDot() ? View.VISIBLE : View.GONE);
        toolDot.setVisibility(YoutubeRedHotSettings.isTypeBadgeShown() ? View.VISIBLE : View.GONE);
        targetText.setText(VisibilityLabelHelper.getVisibilityLabel(this, targetManager.getSavedTitle()));
        startButton.setOnClickListener(this);
        settingsView.setOnClickListener(this);
        toolView.setOnClickListener(this);
        closeView.setOnClickListener(this);
        targetContainer.setOnClickListener(this);
        // The saved name and description refill the form. The hint is set separately, and
        // getStreamName falls back to it when the name is blank.
        restoreStreamName();
        setStreamNameHint();
        restoreStreamDesc();
        streamNameEdit.setOnClickListener(this);
        // Typed or pasted < and > are stripped. setText re-enters this watcher, but the cleaned
        // text equals itself, so the loop stops after one pass. The cursor is moved to the end
        // because setText resets it.
        streamNameEdit.addTextChangedListener(new TextWatcher() {
            @SuppressLint("StringFormatInvalid")
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                String replaced = onSuccess(charSequence.toString());
                if (!TextUtils.equals(replaced, charSequence.toString())) {
                    ToastUtils.showLongToast(getString(R.string.fenix_rename_video_dialog_illegal_tip, "< >"));
                    streamNameEdit.setText(replaced);
                    streamNameEdit.setSelection(streamNameEdit.length());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        String contactText = ContactInfo.getContactText(this);
        // liveTitle must be built before maxDescriptionLength runs, because that method measures
        // it.
        liveTitle = getString(R.string.fenix_live_title_suffix,
                getString(com.tencent.bugly.crashreport.R.string.app_name), contactText);
        // Below Android M the description box is hidden, but restoreStreamDesc has already filled
        // it, so a saved description is still sent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            streamDescEdit.setVisibility(View.GONE);
        } else {
            // Example: a 40-character liveTitle gives a 42-character suffix and a limit of 4958,
            // so the typed text plus the suffix stays within 5000.
            int length = maxDescriptionLength();
            streamDescEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
            streamDescEdit.addTextChangedListener(new TextWatcher() {
                @SuppressLint("StringFormatInvalid")
                @Override
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                    String replaced = onSuccess(charSequence.toString());
                    if (!TextUtils.equals(replaced, charSequence.toString())) {
                        ToastUtils.showLongToast(getString(R.string.fenix_rename_video_dialog_illegal_tip, "< >"));
                        streamDescEdit.setText(replaced);
                        streamDescEdit.setSelection(streamDescEdit.length());
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
            streamDescEdit.setHint(R.string.fenix_ytb_live_description);
        }
        // The auth receiver is registered before any start can run, since a start may route
        // through authorization.
        registerAuthReceiver();
        vipIndicator = findViewById(R.id.live_vip_indicator);
        purchaseEntrance = findViewById(R.id.live_purchase_entrance);
        purchaseIcon = findViewById(R.id.live_purchase_icon);
        onHide();
        logSetupEvent();
        // Queues the tools tip; shouldShow records it, so it appears only once.
        showToolsGuide();
        observeLoginInfo();
        YouTubeAnalytics.logLiveCreatePage();
    }

    /**
     * Reports the page view; nothing is registered here.
     */
    @Override
    public void registerQuitReceiver() {
        reportPageShow();
    }

    /**
     * The inventory result is handled on the main thread.
     */
    @Override
    public void onInventoryLoaded(int responseCode, final SkuCache inventory) {
        ThreadUtils.runOnMainThread(() -> onInventoryQueried(responseCode, inventory));
    }

    private void onInventoryQueried(int responseCode, SkuCache result) {
        Logger.info(TAG, "Query inventory finished.");
        // A nonzero code is treated as a failed query and leaves the purchase state unchanged.
        if (responseCode != 0) {
            Logger.warn(TAG, "Failed to query inventory: " + responseCode);
            return;
        }
        Logger.info(TAG, "Query inventory was successful.");
        boolean verify = BillingUtils.verifySubscription(result, this);
        // If the verified state flips, purchaseTracked is reset so the entrance show is logged
        // again with the new state.
        if (sandboxMode != verify) {
            purchaseTracked = false;
        }
        sandboxMode = verify;
        // The redraw is posted for later rather than run inline.
        ThreadUtils.runOnMainThreadLater(() -> refreshPurchaseState());
    }

    private void refreshPurchaseState() {
        updatePurchaseEntrance();
    }

    /**
     * Drops the subscription: clears sandboxMode and the stored subscribed flag, closes premium
     * features and redraws the entrance.
     */
    @Override
    public void unregisterQuitReceiver() {
        sandboxMode = false;
        PremiumConfig.getInstance(this).setSubscribed(false);
        PremiumCommonUtils.closePremiumFeatures(this);
        updatePurchaseEntrance();
    }

    /**
     * Does nothing once the activity is no longer alive, since it loads into views. With premium
     * off the entrance is hidden. Otherwise the icon follows sandboxMode, the entrance hides while
     * a start runs, and the show event is logged at most once per purchaseTracked reset.
     */
    private void updatePurchaseEntrance() {
        if (!isActivityAlive(this)) {
            return;
        }
        if (PremiumGate.isPremiumFeatureEnabled()) {
            if (sandboxMode) {
                purchaseIcon.setImageResource(R.drawable.fenix_premium_entrance_icon);
            } else {
                GlideHelper.requestManager(this).asBitmap()
                        .dontAnimate()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .load(R.drawable.fenix_unsub_entrance_icon)
                        .into(purchaseIcon);
            }
            if (liveStarting) {
                purchaseEntrance.setVisibility(View.GONE);
            } else {
                purchaseEntrance.setVisibility(View.VISIBLE);
            }
            purchaseEntrance.setOnClickListener(this);
            if (!purchaseTracked) {
                purchaseTracked = true;
                BillingLogger.logEntranceShow("youtube", sandboxMode);
            }
        } else {
            purchaseEntrance.setVisibility(View.GONE);
        }
    }

    private void restoreStreamName() {
        // Reads the name saved by onStreamStarted and puts the cursor after it.
        String textOnStart = LiveSettings.getInstance(this).getClientIdToken();
        streamNameEdit.setText(textOnStart);
        streamNameEdit.setSelection(textOnStart.length());
    }

    private void restoreStreamDesc() {
        String desc = LiveSettings.getInstance(this).getClientId();
        streamDescEdit.setText(desc);
    }

    private void setStreamNameHint() {
        streamNameEdit.setHint(getString(R.string.fenix_live_with_app,
                getString(com.tencent.bugly.crashreport.R.string.app_name)));
    }

    /**
     * Observes account info for this activity's lifecycle; each update redraws the avatar.
     */
    private void observeLoginInfo() {
        ViewModelProviders.of(this, new LoginInfoViewModel.LoginInfoFactory(AccountLoginRepository.getInstance(this)))
                .get(LoginInfoViewModel.class).observeAccountInfo(this, accountInfo -> showAccountPhoto(accountInfo));
    }

    /**
     * Null account info shows the default icon. A URL load shows that icon while loading and on
     * error.
     */
    private void showAccountPhoto(AccountInfo accountInfo) {
        if (accountInfo != null) {
            GlideHelper.requestManager(this)
                    .load(accountInfo.getAvatarUrl())
                    .dontAnimate()
                    .error(R.drawable.fenix_live_default_icon_big)
                    .placeholder(R.drawable.fenix_live_default_icon_big)
                    .into(accountPhoto);
        } else {
            accountPhoto.setImageResource(R.drawable.fenix_live_default_icon_big);
        }
    }

    /**
     * shouldShow both checks and sets the Ltg flag, so the tip is offered once. Later calls return
     * false and the item is dropped.
     */
    private void showToolsGuide() {
        tipQueue.enqueue(new TipItem(toolView, R.string.fenix_live_tools_guidance) {
            @Override
            boolean shouldShow() {
                if (LiveToolsSettings.getInstance(YoutubeCreateLiveActivity.this).isLtgEnabled()) {
                    return false;
                }
                LiveToolsSettings.getInstance(YoutubeCreateLiveActivity.this).enableLtg();
                return true;
            }
        });
    }

    /**
     * Called on each resume while VIP is granted and on a status 3 broadcast; the shown flag
     * limits it to one display.
     */
    private void showVipGuide() {
        tipQueue.enqueue(new TipItem(vipIndicator, R.string.anchor_application_passed) {
            @Override
            boolean shouldShow() {
                if (LiveToolsSettings.getInstance(YoutubeCreateLiveActivity.this).isVipGrantedTipsShown()) {
                    return false;
                }
                LiveToolsSettings.getInstance(YoutubeCreateLiveActivity.this).markVipGrantedTipsShown();
                return true;
            }
        });
    }

    /**
     * Removes every < and > character, so "a<b>c" becomes "abc". Text without them comes back
     * equal, which the watchers use to tell that nothing changed.
     */
    public static String onSuccess(String text) {
        Pattern p = Pattern.compile("[<>]");
        return p.matcher(text).replaceAll("");
    }

    /**
     * Subtracts the blank line plus liveTitle that buildFullDescription appends.
     */
    private int maxDescriptionLength() {
        String suffix = "\n\n" + liveTitle;
        return 5000 - suffix.length();
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    /**
     * With no network the user only gets a toast and the state is untouched; mobile data asks for
     * confirmation first.
     */
    private void startLiveWithNetworkCheck() {
        if (!NetworkUtils.isNetworkAvailable(this, false)) {
            ToastUtils.showLongToast(R.string.fenix_failed_to_stream_live_with_no_network);
        } else if (NetworkUtils.getNetworkType(this) == NetworkUtils.TYPE_MOBILE) {
            showMobileNetworkDialog(this);
        } else {
            startLive();
        }
    }

    /**
     * Reuses the emoji dialog layout with its title hidden. Confirm starts the stream; cancel or
     * back closes the dialog without starting.
     */
    private void showMobileNetworkDialog(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.fenix_emoji_dialog_layout, null);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((ImageView) view.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.fenix_delete_dialog_icon);
        ((TextView) view.findViewById(R.id.emoji_message)).setText(R.string.fenix_use_mobile_network_with_live_stream);
        new CustomDialog.CustomDialogBuilder(context)
                .setContentView(view)
                .setPositiveButton(R.string.fenix_common_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startLive();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.fenix_common_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(true)
                .show();
    }

    /**
     * Returns silently if the platform is no longer YouTube. The flags are set before
     * liveManager.startLive so any callback sees the new start; this method does not refresh the
     * controls itself.
     */
    private void startLive() {
        if (!onCancel()) {
            return;
        }
        if (!TextUtils.isEmpty(LiveToolsSettings.getInstance(this).getUserId())) {
            // The cache for a saved user id is cleared before each start; an empty id skips this.
            YoutubeCacheManager.getInstance().clearCache(LiveToolsSettings.getInstance(this).getUserId(), null);
        }
        String streamName = getStreamName();
        String desc = buildFullDescription();
        String taggedDescription = logFailureEvent(desc);
        Logger.info(TAG, "Start live:" + streamName + " \n desc:" + taggedDescription);
        hasError = false;
        liveStarting = true;
        statusMessage = getString(R.string.fenix_connect_to_youtube);
        // The name is passed through setDescription and the tagged description through setTitle.
        youtubeLive.setDescription(streamName);
        youtubeLive.setTitle(taggedDescription);
        // Region and preset are read from LiveSettings on every start, so changes from the
        // settings screen apply to the next start.
        String region = LiveSettings.getInstance(this).getLiveRegion();
        Logger.info(TAG, "resolution:" + region);
        youtubeLive.setStreamUrl(region);
        String preset = LiveSettings.getInstance(this).getLivePreset();
        Logger.info(TAG, "latency preference:" + preset);
        youtubeLive.setStreamId(preset);
        liveManager.startLive(this);
    }

    // Prefixes the description with hashtags built from the video tags.
    private String logFailureEvent(String desc) {
        StringBuilder builder = new StringBuilder();
        List<String> tags = VideoTagHelper.getVideoTags(this);
        // The word live is added to the returned tag list every time.
        tags.add("live");
        try {
            for (String tag : tags) {
                if (!TextUtils.isEmpty(tag)) {
                    // Each non-empty tag loses all whitespace and becomes a hashtag: tags ["my
                    // game"] give "#mygame #live " and a newline before the description.
                    builder.append("#").append(tag.replaceAll("\\s*", "")).append(" ");
                }
            }
            builder.append("\n");
        } catch (Exception ignored) {
        }

        return builder.append(desc).toString();
    }

    /**
     * Uses the trimmed name, or the hint from setStreamNameHint when the name is blank.
     */
    private String getStreamName() {
        String name = streamNameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            name = streamNameEdit.getHint().toString();
        }

        return name;
    }

    /**
     * An empty box gives liveTitle alone; otherwise the result is the user text, a blank line,
     * then liveTitle.
     */
    private String buildFullDescription() {
        String desc = streamDescEdit.getText().toString();
        if (TextUtils.isEmpty(desc)) {
            desc = liveTitle;
        } else {
            desc = desc + "\n\n" + liveTitle;
        }
        return desc;
    }

    /**
     * Rebuilds the screen from liveStarting, statusMessage and hasError. While starting, settings
     * and start become INVISIBLE (keeping their space), the inputs lock and the spinner runs.
     * Otherwise they come back and the next pending tip may show.
     */
    private void updateControls() {
        boolean starting = this.liveStarting;
        updatePurchaseEntrance();
        if (starting) {
            settingsView.setVisibility(View.INVISIBLE);
            startButton.setVisibility(View.INVISIBLE);
            statusText.setVisibility(View.VISIBLE);
            streamNameEdit.setEnabled(false);
            streamDescEdit.setEnabled(false);
            targetContainer.setEnabled(false);
            startLoadingAnimation();
        } else {
            startButton.setVisibility(View.VISIBLE);
            settingsView.setVisibility(View.VISIBLE);
            streamNameEdit.setEnabled(true);
            streamDescEdit.setEnabled(true);
            targetContainer.setEnabled(true);
            loadingView.clearAnimation();
            loadingView.setVisibility(View.GONE);
            tipQueue.showNextTip();
        }
        String texts = statusMessage;
        if (!TextUtils.isEmpty(texts)) {
            statusText.setText(texts);
        } else {
            statusText.setText("");
        }
        // The label is set only while the button is shown, so during a start it is left alone
        // until a later call after the stop.
        int id = hasError ? R.string.fenix_common_retry : R.string.fenix_common_start;
        if (startButton.isShown()) {
            startButton.setText(id);
        }
    }

    public void startLoadingAnimation() {
        // The spin pivots on the view's centre. It makes one
        // counter-clockwise turn every 500 ms and repeats until clearAnimation.
        RotateAnimation rotation = new RotateAnimation(0.0F, -360.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        rotation.setDuration(500);
        rotation.setRepeatCount(Animation.INFINITE);
        LinearInterpolator interpolator = new LinearInterpolator();
        rotation.setInterpolator(interpolator);
        loadingView.clearAnimation();
        loadingView.startAnimation(rotation);
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (view == startButton) {
            // Retries after an error are not reported as start clicks.
            if (!hasError) {
                LiveAnalytics.reportStartLiveClick("youtube_live_create");
            }
            // A running recording blocks the start.
            if (RecordingState2.isRecording) {
                ToastUtils.showLongToast(R.string.fenix_can_not_start_live_while_record);
                return;
            }
            startLiveWithNetworkCheck();
        } else if (view == settingsView) {
            settingsDot.setVisibility(View.GONE);
            YoutubeRedHotSettings.clearSubtypeBadge();
            YoutubeLiveSettingActivity.start(this);
        } else if (view == closeView) {
            handleStopRequest();
        } else if (view == targetContainer) {
            // The dialog opens with the saved visibility and reports the pick to targetListener.
            ItemSelectDialog dialog = new ItemSelectDialog(this);
            dialog.setTitleResId(R.string.fenix_live_status)
                    .setTitle(targetManager.getSavedTitle())
                    .setOptionSelectedListener(targetListener);
            dialog.show();
        } else if (view == toolView) {
            YoutubeLiveToolActivity.start(this);
            toolDot.setVisibility(View.GONE);
            YoutubeRedHotSettings.clearTypeBadge();
            Analytics2.logToolsClick();
        } else if (view == purchaseEntrance) {
            BillingLogger.logEntranceClick("youtube", sandboxMode);
            PremiumSubActivity.start(this, "youtube");
        }
    }

    /**
     * A visible start button means no start is running, so close releases the platform. Otherwise
     * it stops the live start and clears the status, leaving the screen open. Back press takes the
     * same path.
     */
    private void handleStopRequest() {
        int visibility = startButton.getVisibility();
        if (visibility == View.VISIBLE) {
            PlatformManager.releasePlatform(this);
        } else {
            statusMessage = null;
            liveManager.stopLive();
        }
    }

    /**
     * Only a relogin intent resets the form: the fields, status, button label and visibility label
     * go back to defaults, and live tool settings are reset.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        readIntentExtras(intent);
        if (reLogin) {
            logSetupEvent();
            streamNameEdit.setText("");
            streamDescEdit.setText("");
            statusText.setText("");
            startButton.setText(R.string.fenix_common_start);
            targetText.setText(VisibilityLabelHelper.getVisibilityLabel(this, targetManager.getSavedTitle()));
        }
    }

    /**
     * Listeners are added on each start; onDestroy, not onStop, removes them.
     */
    @Override
    public void onStart() {
        super.onStart();
        liveManager.addListener(liveStateCallback);
        liveManager.addLiveListener(connectCallback);
        liveManager.setPermissionListener(liveCallback);
        StreamStateHolder.addStateListener(authStateListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerVipReceiver();
        // If YouTube is no longer the platform, the screen closes.
        if (!onCancel()) {
            Logger.info(TAG, "Current platform is not youtube, quit!");
            finish();
        }
        checkRobotToast();
        // With premium features on, the page view is reported when onShow is true; otherwise
        // onHide is called unless setupInProgress is set.
        if (PremiumGate.isPremiumFeatureEnabled()) {
            if (onShow()) {
                reportPageShow();
            } else if (!setupInProgress) {
                onHide();
            }
        }
    }

    /**
     * The robot toast shows once each time the Tra flag is set, then the flag is cleared.
     */
    private void checkRobotToast() {
        if (LiveToolsSettings.getInstance(this).isTraEnabled()) {
            ToastUtils.showToast(R.string.fenix_robot_available_toast);
            LiveToolsSettings.getInstance(this).setTraEnabled(false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterVipReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterAuthReceiver();
        liveManager.removeListener(liveStateCallback);
        liveManager.removeLiveListener(connectCallback);
        liveManager.setPermissionListener(null);
        StreamStateHolder.removeStateListener(authStateListener);
        if (tipQueue != null) {
            tipQueue.release();
        }
        DownloadClient.cancelAll();
    }

    private void registerAuthReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("LIVE_AUTH");
        LocalBroadcaster.getInstance(this).registerReceiver(authReceiver, intentFilter);
    }

    private void unregisterAuthReceiver() {
        LocalBroadcaster.getInstance(this).unregisterReceiver(authReceiver);
    }

    @Override
    public void onBackPressed() {
        handleStopRequest();
    }

    /**
     * Null or STOPPED ends the starting phase; every state, running ones included, refreshes the
     * controls.
     */
    private void onAuthStateChanged(LiveStreamManager.LiveState state) {
        if (state == null || state == LiveStreamManager.LiveState.STOPPED) {
            liveStarting = false;
        }
        updateControls();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with request code 1 resets the screen to a clean Start state.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                hasError = false;
                liveStarting = false;
                statusMessage = null;
                updateControls();
            }
        }
    }

    /**
     * The indicator is set from the stored grant flag on each resume.
     */
    private void registerVipReceiver() {
        LocalBroadcaster.getInstance(this).registerReceiver(vipReceiver,
                new IntentFilter("com.fenix.videoeditor.screenrecorder.action.VIP_REQUEST_STATUS_CHANGED"));
        boolean granted = LiveToolsSettings.getInstance(this).isVipGranted();
        vipIndicator.setVisibility(granted ? View.VISIBLE : View.GONE);
        if (granted) {
            showVipGuide();
        }
    }

    private void unregisterVipReceiver() {
        LocalBroadcaster.getInstance(this).unregisterReceiver(vipReceiver);
    }

    private BroadcastReceiver vipReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status reads as 1. Status 3 shows the indicator and queues the VIP tip,
            // but the final visibility still comes from the stored grant flag, which may hide it
            // again.
            int status = intent.getIntExtra("status", 1);
            if (status == 3) {
                vipIndicator.setVisibility(View.VISIBLE);
                showVipGuide();
            }
            boolean granted = LiveToolsSettings.getInstance(YoutubeCreateLiveActivity.this).isVipGranted();
            vipIndicator.setVisibility(granted ? View.VISIBLE : View.GONE);
        }
    };

    @Override
    public String getAffinity() {
        return "youtube";
    }

    /**
     * Shows one guide bubble at a time; dismissing a bubble triggers the next one.
     */
    class TipQueue {
        List<TipItem> pending = new ArrayList<>(10);
        GuideBubbleWindow tipPopup;

        TipQueue(Context context) {
            tipPopup = new GuideBubbleWindow(context);
            tipPopup.setTouchable(false);
            tipPopup.setOnDismissListener(popup -> onQueueAvailable(popup));
        }

        private void onQueueAvailable(GuideBubbleWindow popup) {
            showNextTip();
        }

        void enqueue(TipItem tipItem) {
            // Adding is posted through the anchor view, so it runs later on the main thread.
            tipItem.anchor.post(() -> addAndShow(tipItem));
        }

        private void addAndShow(TipItem tipItem) {
            pending.add(tipItem);
            if (!tipPopup.isShowing()) {
                showNextTip();
            }
        }

        /**
         * Skips when the activity is going away, a bubble is already up, a start is running or
         * nothing is pending.
         */
        void showNextTip() {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (tipPopup.isShowing()) {
                return;
            }
            if (liveStarting || pending.isEmpty()) {
                return;
            }
            List<TipItem> visibleItems = new ArrayList<>(pending.size());
            for (TipItem item : pending) {
                // Items with hidden anchors stay queued for a later attempt.
                if (item.anchor.getVisibility() != View.VISIBLE) {
                    continue;
                }
                visibleItems.add(item);
                if (item.shouldShow()) {
                    item.showTip(tipPopup);
                    break;
                }
            }
            // Every visible item checked is dropped, including declined ones and the one shown;
            // items after the shown one stay. Example: [A hidden, B declines, C shows, D] leaves
            // [A, D].
            pending.removeAll(visibleItems);
        }

        /**
         * The dismiss listener is removed before dismiss, so closing the bubble does not try to
         * show another one.
         */
        void release() {
            pending.clear();
            tipPopup.setOnDismissListener(null);
            tipPopup.dismiss();
        }
    }

    /**
     * A bubble pinned below its anchor. Subclasses decide in shouldShow, which may also record
     * that the tip was shown.
     */
    abstract class TipItem {
        View anchor;
        int textRes;

        TipItem(View anchor, int textRes) {
            this.anchor = anchor;
            this.textRes = textRes;
        }

        abstract boolean shouldShow();

        void showTip(GuideBubbleWindow popup) {
            popup.addItem(new GuideBubbleWindow.GuideItem.GuideItemBuilder()
                    .text(getString(textRes))
                    .gravity(Gravity.BOTTOM)
                    .view(anchor)
                    .build());
            popup.show();
        }
    }

}
