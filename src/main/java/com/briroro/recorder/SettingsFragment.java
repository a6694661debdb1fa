/*
 * Drives a settings screen shown as a RecyclerView list. The ordered item list and an id-keyed map
 * are filled once, when the view is first created. Later changes look items up by id in the map
 * and by position in the list, and the adapter is told about each insert or removal. Taps and
 * switch changes arrive through onSelected, shouldToggle and onToggled, which open list dialogs,
 * start other screens or write preferences; the dialog listeners then write the chosen value back
 * into an item's subtitle. On each resume, a delayed check adds or removes permission cards at the
 * top of the list, keeps at most three, and sets the settings badge. A local broadcast receiver,
 * registered in onCreateView and unregistered in onDestroyView, keeps switch states, the watermark
 * view and the storage-location text in step with changes made elsewhere.
 */
package com.briroro.recorder;

import android.arch.lifecycle.ViewModelProviders;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.base.ui.FenixSwitchButton;
import com.briroro.recorder.components.activities.AboutActivity;
import com.briroro.recorder.components.activities.CameraFrameActivity;
import com.briroro.recorder.components.activities.DebugActivity;
import com.briroro.recorder.components.activities.FAQActivity;
import com.briroro.recorder.components.activities.HomeActivity;
import com.briroro.recorder.components.activities.PremiumDialogActivity;
import com.briroro.recorder.components.activities.RequestNotificationPermissionActivity;
import com.briroro.recorder.components.activities.RequestPermissionFailureActivity;
import com.briroro.recorder.components.activities.SceneShareActivity;
import com.briroro.recorder.components.activities.ThemeListActivity;
import com.briroro.recorder.components.activities.UserPlanActivity;
import com.briroro.recorder.components.activities.WatermarkSettingActivity;
import com.briroro.recorder.components.activities.WindowPermissionActivity;
import com.briroro.recorder.components.activities.WindowPermissionAppLaunchGuideActivity;
import com.briroro.recorder.components.activities.WindowPermissionFunctionGuideActivity;
import com.briroro.recorder.components.services.FenixNotificationListenerService;
import com.briroro.recorder.main.settings.viewmodel.SettingViewModel;
import com.briroro.recorder.module.account.viewmodel.LoginInfoViewModel;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as the ValueChangeListener passed to every item, so items report taps, toggle requests and
 * toggles back here by item id.
 */
public class SettingsFragment extends BaseTrackedFragment implements ValueChangeListener {
    /**
     * Cached across view recreations; onCreateView inflates the layout and builds the list only
     * while this is still null.
     */
    private View rootView;
    private RecyclerView recyclerView;
    private SettingsAdapter settingsAdapter;
    private CustomDialog dialog;
    
    // Data structures
    private SparseArray<SettingItemBuilder> itemMap = new SparseArray<>();
    /**
     * Ordered list of shown items, whose positions are the positions given to the adapter, so
     * every insert or removal here is paired with the matching adapter call. itemMap holds the
     * same builders keyed by item id and must be updated in the same step.
     */
    private List<SettingItemBuilder> items = new ArrayList<>();
    
    // State
    private boolean initialized = false;
    private boolean enabled = true;
    /**
     * Set only while the watermark dialog is open and reset to null when it is dismissed; the
     * receiver and updateWatermarkView null-check these before use.
     */
    private FenixSwitchButton watermarkSwitch;
    private ImageView watermarkImage;
    /**
     * Rebuilt by initLocationNames on every getLocationName call, so it always holds the current
     * resource strings.
     */
    private String[] locationNames = null;
    
    // Store guide dialogs for lifecycle management
    private PermissionGuidanceView notificationGuideDialog;
    /**
     * Guide overlays shown over system access screens. notificationGuideDialog is dismissed by the
     * next permission check; usageGuideDialog is dismissed when the usage access screen returns
     * with request code 9834.
     */
    private PermissionGuidanceView usageGuideDialog;

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // Inflated with no parent; the detach step below handles a cached view that is still
            // attached to a previous container.
            rootView = inflater.inflate(R.layout.fenix_settings_fragment_layout, null);
            // Fills items and itemMap once, with this fragment as the listener for every item;
            // later view recreations reuse the same lists.
            SettingsMenuBuilder.addSettingItems(getContext(), items, itemMap, this);
            setupRecyclerView(rootView);
        }

        // A view can have only one parent, so a cached root left attached from the previous view
        // must be detached before it is returned for reuse.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }

        // Runs on every view creation, not only the first, so the save-location hint and the
        // recordable-time text reflect the current storage.
        updateStorageLocation();
        // Paired with the unregister in onDestroyView, so exactly one registration exists per
        // created view.
        registerStorageReceiver();
        observeViewModels();
        return rootView;
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        trackPageView();
    }

    /**
     * Logs a "show" event for the settings page each time the fragment becomes visible.
     */
    private void trackPageView() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "home_setting");
        AnalyticsReporter.logEvent("show", bundle);
    }

    /**
     * Every observer is tied to this fragment's lifecycle. The account observer is attached only
     * when accounts are enabled, and the feedback observer only when the premium feature is on;
     * the theme observer is attached in every case.
     */
    private void observeViewModels() {
        // Observe account info changes
        if (FeatureSwitch.isAccountEnabled(getContext())) {
            ViewModelProviders.of(this, new LoginInfoViewModel.LoginInfoFactory(AccountLoginRepository.getInstance(getContext())))
                    .get(LoginInfoViewModel.class).observeAccountInfo(this, (info) -> {
                        updateLoginState(info);
                    });
        }

        // Observe feedback option
        if (PremiumGate.isPremiumFeatureEnabled()) {
            ViewModelProviders.of(this).get(SettingViewModel.class).getFirstOption().observe(this, (value) -> {
                updateFeedbackItem(value);
            });
        }

        // Observe theme option (always observe this)
        ViewModelProviders.of(this).get(SettingViewModel.class).getSecondOption().observe(this, (value) -> {
            updateThemeItem(value);
        });
    }

    /**
     * Builds a fresh logout item on every account update and passes it with the logout and share
     * ids. It is shown when accountInfo is non-null and hidden when it is null.
     */
    private void updateLoginState(AccountInfo accountInfo) {
        SettingItemBuilder logoutItem = SettingsMenuBuilder.buildYoutubeLogoutItem(getContext(), this);
        boolean isLoggedIn = (accountInfo != null);
        settingsAdapter.setItemShown(logoutItem, 
                R.id.setting_item_ytb_logout,
                R.id.setting_item_share,
                isLoggedIn);
    }

    /**
     * Does nothing if the feedback item is absent from itemMap. A null value leaves the title as
     * it is; true selects the premium feedback title and false the plain one.
     */
    private void updateFeedbackItem(Boolean visible) {
        SettingItemBuilder item = itemMap.get(R.id.setting_item_feedback);
        if (item == null) return;
        
        if (visible != null) {
            int titleRes = visible ? R.string.fenix_feature_vip_feedback : R.string.fenix_feedback;
            settingsAdapter.setItemTitle(R.id.setting_item_feedback, getString(titleRes));
        }
    }

    /**
     * The theme row is refreshed for any value, null included, but the badge is changed only for a
     * non-null value.
     */
    private void updateThemeItem(Boolean enabled) {
        SettingItemBuilder item = itemMap.get(R.id.setting_item_theme);
        if (item == null) return;
        
        settingsAdapter.refreshItem(R.id.setting_item_theme);

        if (enabled != null) {
            SettingsBadge.getInstance().setVisible(enabled);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Permission state can change while the app is in the background, so the cards are
        // rechecked on every resume.
        scheduleCheckPermissions();
    }

    private void scheduleCheckPermissions() {
        // The 500 ms delay runs the check after the resume completes; by then the fragment may be
        // detached, which checkPermissionsDelayed guards against.
        ThreadUtils.postDelayed(this::checkPermissionsDelayed, 500);
    }

    private void checkPermissionsDelayed() {
        if (!isAdded()) {
            return;
        }
        checkPermissions();
    }

    /**
     * Order matters: cards are first added or removed, then trimmed to three, and only then used
     * for the badge and the card analytics.
     */
    private void checkPermissions() {
        checkPermissionItems();
        refreshPermissionItems();
    }

    /**
     * pos counts cards that are still needed, and each needed card is placed at index pos, so
     * cards keep a fixed order at the top: window, notify, notification read, usage. Example:
     * window missing inserts at 0 and gives pos 1. Notify granted removes that card and leaves pos
     * 1. Notification read missing inserts at index 1 and gives pos 2. A missing usage card then
     * goes to index 2.
     */
    private void checkPermissionItems() {
        int pos = 0;
        // Check window/overlay permission
        if (updateWindowPermissionItem(pos)) {
            pos++;
        }
        Logger.info("SettingsFragment", "check window permission count:" + pos);
        // After one check pos is at most 1 and after two at most 2. The limit of three can first
        // be reached after the third check, and then the usage check is skipped.
        if (pos >= 3) {
            return;
        }

        // Check notification permission
        if (updateNotifyPermissionItem(pos)) {
            pos++;
        }
        Logger.info("SettingsFragment", "check notify permission count:" + pos);
        if (pos >= 3) {
            return;
        }

        // Check notification read permission
        if (updateNotificationReadPermissionItem(pos)) {
            pos++;
        }
        Logger.info("SettingsFragment", "check notification permission count:" + pos);
        if (pos >= 3) {
            return;
        }

        // Check usage access permission
        updateUsagePermissionItem(pos);
    }

    /**
     * Returns true when the overlay permission is missing, meaning a window card now sits at index
     * pos. Returns false when the permission is granted, after removing any existing card.
     */
    private boolean updateWindowPermissionItem(int pos) {
        boolean hasPermission = FloatPermissionManager.getInstance().isPermissionGranted(getContext());
        SettingItemBuilder item = itemMap.get(R.id.setting_item_window_permission);

        if (hasPermission) {
            // Permission granted - remove item if exists
            if (item == null) {
                return false;
            }
            // The card is removed from items, the adapter and itemMap together, so later id
            // lookups and list positions stay consistent.
            int index = items.indexOf(item);
            if (index != -1) {
                items.remove(index);
                settingsAdapter.removeItem(index);
                itemMap.remove(R.id.setting_item_window_permission);
            }
            return false;
        } else {
            // Permission not granted - add item if not exists
            if (item == null) {
                item = SettingsMenuBuilder.buildWindowPermissionItem(getContext(), this);
                // Inserted only when absent, so repeated checks do not duplicate the card. The
                // list then scrolls to the top so the new card is visible.
                items.add(pos, item);
                settingsAdapter.notifyItemInserted(pos);
                itemMap.put(R.id.setting_item_window_permission, item);
                recyclerView.scrollToPosition(0);
            }
            return true;
        }
    }

    /**
     * Same add-or-remove pattern as the window card, driven by the stored notify-granted flag.
     */
    private boolean updateNotifyPermissionItem(int pos) {
        boolean hasPermission = FeatureConfig.getInstance(getContext()).isNotifyGranted();
        SettingItemBuilder item = itemMap.get(R.id.setting_item_notify_permission);

        if (hasPermission) {
            // Permission granted - remove item if exists
            if (item == null) {
                return false;
            }
            int index = items.indexOf(item);
            if (index != -1) {
                items.remove(index);
                settingsAdapter.removeItem(index);
                itemMap.remove(R.id.setting_item_notify_permission);
            }
            return false;
        } else {
            // Permission not granted - add item if not exists
            if (item == null) {
                item = SettingsMenuBuilder.buildNotifyPermissionItem(getContext(), this);
                items.add(pos, item);
                settingsAdapter.notifyItemInserted(pos);
                itemMap.put(R.id.setting_item_notify_permission, item);
                recyclerView.scrollToPosition(0);
            }
            return true;
        }
    }

    /**
     * Returns false without touching any card when notification listener settings are unavailable
     * on the device, so pos does not advance.
     */
    private boolean updateNotificationReadPermissionItem(int pos) {
        // Only check if notification listener settings are available
        if (!FenixNotificationListenerService.ListenerUtils.isListenerSettingsAvailable(getContext())) {
            return false;
        }

        boolean isEnabled = FenixNotificationListenerService.ListenerUtils.isListenerEnabled(getContext());
        SettingItemBuilder item = itemMap.get(R.id.setting_item_notification_read_permission);

        if (isEnabled) {
            // Permission granted - remove item if exists
            if (notificationGuideDialog != null) {
                notificationGuideDialog.dismiss();
                notificationGuideDialog = null;
            }
            if (item == null) {
                return false;
            }
            int index = items.indexOf(item);
            if (index != -1) {
                items.remove(index);
                settingsAdapter.removeItem(index);
                itemMap.remove(R.id.setting_item_notification_read_permission);
            }
            return false;
        } else {
            // Permission not granted - add item if not exists
            if (item == null) {
                item = SettingsMenuBuilder.buildNotificationReadItem(getContext(), this);
                items.add(pos, item);
                settingsAdapter.notifyItemInserted(pos);
                itemMap.put(R.id.setting_item_notification_read_permission, item);
                recyclerView.scrollToPosition(0);
            }
            if (notificationGuideDialog != null) {
                notificationGuideDialog.dismiss();
                notificationGuideDialog = null;
            }
            return true;
        }
    }

    /**
     * Returns false with no card change when usage stats are unsupported on the device.
     */
    private boolean updateUsagePermissionItem(int pos) {
        // Check if usage stats is supported on this device
        if (!RecentShareStore.isUsageSupported(getContext())) {
            return false;
        }

        boolean hasAccess = RecentShareStore.hasUsageAccess(getContext());
        SettingItemBuilder item = itemMap.get(R.id.setting_item_usage);

        if (hasAccess) {
            // Permission granted - start polling
            SceneGuideManager.startPolling(getContext().getApplicationContext());
            
            if (item != null) {
                // Remove item if exists
                int index = items.indexOf(item);
                if (index != -1) {
                    items.remove(index);
                    settingsAdapter.removeItem(index);
                    itemMap.remove(R.id.setting_item_usage);
                }
            }
            return false;
        } else {
            // Permission not granted - add item if not exists
            if (item == null) {
                item = SettingsMenuBuilder.buildUsageItem(getContext(), this);
                items.add(pos, item);
                settingsAdapter.notifyItemInserted(pos);
                itemMap.put(R.id.setting_item_usage, item);
                recyclerView.scrollToPosition(0);
            }
            return true;
        }
    }

    /**
     * Collects the present permission cards in the fixed priority order, then drops cards from the
     * end until at most three remain. Example: with all four present, the usage card is removed
     * from items, the adapter and itemMap, and the other three drive the badge and analytics.
     */
    private void refreshPermissionItems() {
        // Keep only top 3 permission items
        LinkedList<SettingItemBuilder> permissionItems = new LinkedList<>();
        
        SettingItemBuilder windowItem = itemMap.get(R.id.setting_item_window_permission);
        if (windowItem != null) permissionItems.add(windowItem);
        
        SettingItemBuilder notifyItem = itemMap.get(R.id.setting_item_notify_permission);
        if (notifyItem != null) permissionItems.add(notifyItem);
        
        SettingItemBuilder notificationReadItem = itemMap.get(R.id.setting_item_notification_read_permission);
        if (notificationReadItem != null) permissionItems.add(notificationReadItem);
        
        SettingItemBuilder usageItem = itemMap.get(R.id.setting_item_usage);
        if (usageItem != null) permissionItems.add(usageItem);

        // Remove extra items beyond 3
        while (permissionItems.size() > 3) {
            SettingItemBuilder extraItem = permissionItems.pollLast();
            int index = items.indexOf(extraItem);
            if (index != -1) {
                items.remove(index);
                settingsAdapter.removeItem(index);
            }
            // itemMap is keyed by item id, so this removal relies on layoutRes holding that id;
            // updatePermissionHints compares layoutRes with item ids in the same way.
            itemMap.remove(extraItem.layoutRes);
        }

        // Update the settings badge
        updateFloatPermissionState(permissionItems);

        // Log the shown permission cards
        updatePermissionHints(permissionItems);
    }

    /**
     * Every permission card must be a SettingCardBuilder or the cast throws. The badge is shown if
     * any card still has its dot; otherwise it follows the theme red-point flag.
     */
    private void updateFloatPermissionState(LinkedList<SettingItemBuilder> permissionItems) {
        boolean needsFloatPermission = false;
        for (SettingItemBuilder item : permissionItems) {
            if (((SettingCardBuilder) item).showDot == true) {
                needsFloatPermission = true;
                break;
            }
        }

        if (!needsFloatPermission) {
            needsFloatPermission = ThemePrefs.getInstance(getActivity()).isRedPointShown();
        }

        SettingsBadge.getInstance().setVisible(needsFloatPermission);
    }

    /**
     * Logs a show event only for the window and notify cards; the notification-read and usage
     * cards are not logged.
     */
    private void updatePermissionHints(LinkedList<SettingItemBuilder> permissionItems) {
        for (SettingItemBuilder item : permissionItems) {
            if (item.layoutRes == R.id.setting_item_window_permission) {
                SettingsAnalytics.logWindowCardShow();
            }
            else if (item.layoutRes == R.id.setting_item_notify_permission) {
                SettingsAnalytics.logNotifyCardShow();
            }
        }
    }

    /**
     * Dispatches a tap by item id; ids without a case are ignored.
     */
    @Override
    public void onSelected(int id) {
        switch (id) {
            case R.id.setting_item_about:
                openAboutPage();
                break;
            case R.id.setting_item_bitrate:
                showBitrateDialog();
                break;
            case R.id.setting_item_camera_frame:
                CameraFrameActivity.launch(getContext());
                CameraFrameAnalytics.trackClick("settings");
                break;
            case R.id.setting_item_countdown:
                showCountdownDialog();
                break;
            case R.id.setting_item_debug_entrance:
                getContext().startActivity(new Intent(getContext(), DebugActivity.class));
                break;
            case R.id.setting_item_feedback:
                showFeedbackDialog();
                break;
            case R.id.setting_item_framerate:
                showFramerateDialog();
                break;
            case R.id.setting_item_language:
                // Rapid repeat taps are dropped, so only one language dialog opens.
                if (ClickGuard.isFastClick()) {
                    return;
                }
                showLanguageDialog();
                break;
            case R.id.setting_item_notification_read_permission:
                // The dot is cleared before the request, so the next badge recount no longer
                // counts this card.
                clearPermissionBadge(R.id.setting_item_notification_read_permission);
                FenixNotificationListenerService.ListenerUtils.requestListenerAccess(getContext());
                // The guide is shown 200 ms after the access request starts, and is dismissed
                // again by the next permission check.
                ThreadUtils.postDelayed(() -> {
                    showNotificationGuideDialog();
                }, 200);
                
                AppSettings.getInstance(getContext()).markNotificationReadGuideShown();
                break;
            case R.id.setting_item_notify_permission:
                clearPermissionBadge(R.id.setting_item_notify_permission);
                // Only two outcomes act: a grant launches the notification, and onNotNeeded opens
                // the failure screen with type 1. Skipped and denied do nothing.
                RequestNotificationPermissionActivity.startWithType(
                    getActivity(), 
                    "function", 
                    new RequestNotificationPermissionActivity.ResultCallback() {
                        @Override
                        public void onSkipped() {
                        }

                        @Override
                        public void onGranted() {
                            NotificationGuide.launchNotification(getContext());
                        }

                        @Override
                        public void onDenied() {
                        }

                        @Override
                        public void onNotNeeded() {
                            RequestPermissionFailureActivity.startFailure(getContext(), 1);
                        }
                    }
                );
                // Logged on every tap of the card, whatever the request result.
                SettingsAnalytics.logNotifyCardEnable();
                break;
            case R.id.setting_item_rateus:
                // Each branch catches AppNotFoundException and shows a toast, so a missing store
                // or browser app does not end the tap with an exception.
                if (FeatureSwitch.isMarketEnabled()) {
                    try {
                        MarketLauncher.openAppPage(getContext(), getContext().getPackageName());
                    } catch (AppNotFoundException e) {
                        ToastUtils.showToast(getString(R.string.fenix_no_browser_app, "Google Play"));
                    }
                } else {
                    try {
                        MarketLauncher.openMarket();
                    } catch (AppNotFoundException e) {
                        ToastUtils.showToast(R.string.fenix_no_install_app_store);
                    }
                }
                break;
            case R.id.setting_item_record_orientation:
                showOrientationDialog();
                break;
            case R.id.setting_item_recordmode:
                showRecordModeDialog();
                break;
            case R.id.setting_item_resolution:
                showResolutionDialog();
                break;
            case R.id.setting_item_shakestop:
                new ShakeSensitivityDialogHelper().showShakeSensitivityDialog(getActivity());
                break;
            case R.id.setting_item_share:
                Intent shareIntent = new Intent(getContext(), SceneShareActivity.class);
                shareIntent.putExtra("form", "setting");
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(shareIntent);
                break;
            case R.id.setting_item_show_touch_prompt:
                FAQActivity.launch(getContext(),
                    "http://faq.example/show_touch_description/FAQ.html",
                    getString(R.string.fenix_setting_show_touches));
                SettingsAnalytics.logTouchGuideClick();
                break;
            case R.id.setting_item_sysuicrash:
                SystemUICrashChecker.showCrashAlert(getActivity(), false, true);
                break;
            case R.id.setting_item_theme:
                ThemeStatistics.logEntranceClick();
                ThemeListActivity.start(getContext(), "setting");
                settingsAdapter.setItemChecked(R.id.setting_item_theme, false);
                break;
            case R.id.setting_item_update:
                AppUpdateChecker appUpdateChecker = AppUpdateChecker.getInstance(getContext().getApplicationContext());
                // The version test runs when checkUpdate calls back. An update starts when
                // checkVersion with argument 2 passes; otherwise a toast says the app is up to
                // date.
                appUpdateChecker.checkUpdate(() -> {
                    if (appUpdateChecker.checkVersion(getContext().getApplicationContext(), 2)) {
                        appUpdateChecker.startUpdate(getActivity(), null);
                    } else {
                        ToastUtils.showToast(R.string.fenix_update_latest);
                    }
                });
                break;
            case R.id.setting_item_usage:
                clearPermissionBadge(R.id.setting_item_usage);
                try {
                    // 9834 is the request code matched in onActivityResult to dismiss the usage
                    // guide.
                    RecentShareStore.requestUsageAccess(this, 9834);
                    ThreadUtils.postDelayed(() -> {
                        showUsageGuideDialog();
                    }, 200);
                    
                    AppSettings.getInstance(getContext()).markUsageGuideShown();
                } catch (RecentShareStore.UsageAccessException e) {
                    AnalyticsReporter.reportCrash(e);
                }
                break;
            case R.id.setting_item_user_experience:
                FragmentActivity activity = getActivity();
                // getActivity is null while the fragment is detached, so the plan screen is
                // started only with an attached activity.
                if (activity != null) {
                    UserPlanActivity.start(activity, R.layout.fenix_gdpr_activity_user_plan_custom);
                }
                break;
            case R.id.setting_item_videolocation:
                if (ClickGuard.isFastClick()) {
                    return;
                }
                // The save-location dialog opens only after storage permission is granted; a
                // denial does nothing.
                PermissionHelper.requestPermissions(
                    getContext(), 
                    (granted) -> onStorageStateChanged(granted), 
                    "setting_video_location", 
                    PermissionType.PermissionGroups.storage);
                break;
            case R.id.setting_item_watermark:
                showWatermarkDialog();
                break;
            case R.id.setting_item_watermark_live:
                WatermarkSettingActivity.startForLive(getContext());
                break;
            case R.id.setting_item_watermark_record:
                WatermarkSettingActivity.startForRecord(getContext());
                break;
            case R.id.setting_item_window_permission:
                clearPermissionBadge(R.id.setting_item_window_permission);
                // A grant launches the float window at once, and a denial is rechecked after 500
                // ms. An error opens the failure screen with type 2 and clears the stored window
                // permission flag.
                WindowPermissionAppLaunchGuideActivity.launch(getContext(), "settings", new WindowPermissionActivity.PermissionCallback() {
                    @Override
                    public void onRequestStart() {
                    }

                    @Override
                    public void onRequestGrant() {
                        NotificationGuide.launchFloatWindow(getContext(), true);
                    }

                    @Override
                    public void onRequestDenied() {
                        ThreadUtils.postDelayed(() -> launchIfPermissionGranted(), 500);
                    }

                    // The permission may have been granted meanwhile; recheck before launching
                    private void launchIfPermissionGranted() {
                        if (!isAdded()) {
                            return;
                        }
                        if (FloatPermissionManager.getInstance().isPermissionGranted(getContext())) {
                            NotificationGuide.launchFloatWindow(getContext(), true);
                        }
                    }

                    @Override
                    public void onRequestError() {
                        RequestPermissionFailureActivity.startFailure(getContext(), 2);
                        AppSettings.getInstance(getContext()).setWindowPermissionFlag(false);
                    }

                    @Override
                    public void onRequestEnd() {
                    }
                });
                // Logged on each tap, before any callback result arrives.
                SettingsAnalytics.logWindowCardEnable();
                break;
            case R.id.setting_item_ytb_logout:
                showLogoutDialog();
                break;
        }
    }

    /**
     * Uses the switch-icon variant of the guide view, shifted by an offset of 80, with a hint
     * string filled with the app name.
     */
    private void showNotificationGuideDialog() {
        notificationGuideDialog = new PermissionGuidanceView(getContext());
        notificationGuideDialog.setOffset(80);
        notificationGuideDialog.setContent(createNotiAccessGuideView(getContext(), false));
        notificationGuideDialog.setHint(getString(R.string.fenix_usage_permission_guide_hint,
                getString(com.tencent.bugly.crashreport.R.string.app_name)));
        notificationGuideDialog.show();
    }
    
    /**
     * Same as the notification guide but with the text-state variant; it stays until
     * onActivityResult sees request code 9834.
     */
    private void showUsageGuideDialog() {
        usageGuideDialog = new PermissionGuidanceView(getContext());
        usageGuideDialog.setOffset(80);
        usageGuideDialog.setContent(createNotiAccessGuideView(getContext(), true));
        usageGuideDialog.setHint(getString(R.string.fenix_usage_permission_guide_hint,
                getString(com.tencent.bugly.crashreport.R.string.app_name)));
        usageGuideDialog.show();
    }

    /**
     * Only a grant refreshes the location text and opens the dialog; a denial leaves both
     * untouched.
     */
    private void onStorageStateChanged(boolean granted) {
        if (granted) {
            updateSaveLocationText();
            showSaveLocationDialog();
        }
    }

    /**
     * Writes each switch change to its setting by item id; ids without a case are ignored.
     */
    @Override
    public void onToggled(int id, boolean value) {
        switch (id) {
            case R.id.setting_item_audioon:
                SettingsMenuBuilder.setAudioEnabled(value);
                // Audio changes the bitrate used by reportPageStay, so the recordable-time text is
                // refreshed after the write.
                updateSaveLocationText();
                break;
            case R.id.setting_item_brush:
                if (value) {
                    BrushManager.enableBrush(getContext());
                } else {
                    BrushManager.disableBrush(getContext());
                }
                break;
            case R.id.setting_item_callerPauseRecording:
                ResolutionOptions.getInstance(getContext()).setCallerPauseEnabled(value);
                break;
            case R.id.setting_item_camera:
                if (value) {
                    BrushController.enable(FenixRecorderApplication.getAppContext());
                } else {
                    BrushController.disable();
                }
                break;
            case R.id.setting_item_gifrec:
                if (value) {
                    GifFloatWindowManager.enableGif(FenixRecorderApplication.getAppContext());
                } else {
                    GifFloatWindowManager.disableGif(FenixRecorderApplication.getAppContext());
                }
                break;
            case R.id.setting_item_hidefloatwhenrec:
                // Stored inverted: the saved flag is the opposite of the switch value. homerec and
                // screenshotnotnoti below are stored the same way.
                AppSettings.getInstance(getContext()).setHideFloatWhenRec(!value);
                break;
            case R.id.setting_item_homerec:
                AppSettings.getInstance(getContext()).setHomeRecEnabled(!value);
                break;
            case R.id.setting_item_invertcolor:
                ResolutionOptions.getInstance(getContext()).setInvertColor(value);
                break;
            case R.id.setting_item_onlyclosefloat:
                AppSettings.getInstance(getContext()).setOnlyCloseFloat(value);
                // applyFloatSettings runs after the write, so it sees the new value.
                AppSettings.getInstance(getContext()).applyFloatSettings();
                break;
            case R.id.setting_item_screenshot:
                if (value) {
                    ScreenshotFloatManager.enable(getContext());
                } else {
                    ScreenshotFloatManager.disable(getContext());
                }
                break;
            case R.id.setting_item_screenshotnotnoti:
                AppSettings.getInstance(getContext()).setScreenshotNotNoti(!value);
                break;
            case R.id.setting_item_showtouch:
                SettingsMenuBuilder.setShowTouchEnabled(value);
                // Turning the switch on writes show_touches 1 only while a recording is running;
                // turning it off always writes 0.
                if (value && RecordManager.getInstance(getContext()).isRecording()) {
                    SettingsStore.setInt(getContext(), "show_touches", 1);
                }
                if (!value) {
                    SettingsStore.setInt(getContext(), "show_touches", 0);
                }
                break;
            case R.id.setting_item_srceenoffcontinue:
                ResolutionOptions.getInstance(getContext()).setScreenOffContinue(value);
                break;
        }
    }

    /**
     * Returns true when a gate acted instead of the change (premium screen, permission prompt,
     * fast click) and false otherwise. The permission and premium gates apply only when isOn is
     * false.
     */
    @Override
    public boolean shouldToggle(int id, boolean isOn) {
        switch (id) {
            case R.id.setting_item_brush:
                if (!isOn) {
                    // The premium gate comes before the window permission check, so a non-premium
                    // user sees only the premium screen.
                    if (PremiumGate.isPremiumFeatureEnabled() && !PremiumGate.isPremium()) {
                        PremiumDialogActivity.startWithType(getContext(), 0, "brush");
                        return true;
                    }
                    if (checkWindowPermission()) {
                        return true;
                    }
                }
                break;
            case R.id.setting_item_camera:
                if (ClickGuard.isFastClick()) {
                    return true;
                }
                if (!isOn && checkWindowPermission()) {
                    return true;
                }
                // For the camera this method applies the value itself, calling onToggled with the
                // inverse of isOn before returning false.
                onToggled(id, !isOn);
                break;
            case R.id.setting_item_gifrec:
                // Storage permission is checked before window permission; see
                // checkFunctionPermission.
                if (!isOn && checkFunctionPermission("setting_gif")) {
                    return true;
                }
                break;
            case R.id.setting_item_screenshot:
                if (!isOn && checkFunctionPermission("setting_screenshot")) {
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * When storage is not fully granted, starts a storage request and returns true; the grant
     * callback then only checks the window permission and does not change the switch. With storage
     * granted, the result is that of checkWindowPermission.
     */
    private boolean checkFunctionPermission(String scene) {
        if (!PermissionEntry.checkAllGranted(getContext(), PermissionType.PermissionGroups.storage)) {
            PermissionHelper.requestPermissions(
                getContext(), 
                (granted) -> onPopupPermissionResult(granted), 
                scene, 
                PermissionType.PermissionGroups.storage);
            return true;
        }
        return checkWindowPermission();
    }

    private void onPopupPermissionResult(boolean granted) {
        if (granted) {
            checkWindowPermission();
        }
    }

    /**
     * Returns true when the overlay permission is missing, after opening the function guide and
     * showing a long toast; returns false when it is granted.
     */
    private boolean checkWindowPermission() {
        if (!FloatPermissionManager.getInstance().isPermissionGranted(getContext())) {
            WindowPermissionFunctionGuideActivity.launch(getContext());
            ToastUtils.showLongToast(R.string.fenix_no_pop_window_permission_prompt);
            return true;
        }
        return false;
    }

    /**
     * Clears the dot in the builder and in the adapter row, so both the badge recount and the row
     * agree. Missing ids and items absent from the list are ignored; the cast requires a
     * SettingCardBuilder.
     */
    private void clearPermissionBadge(int itemId) {
        SettingItemBuilder item = itemMap.get(itemId);
        if (item != null) {
            ((SettingCardBuilder) item).showDot = false;
            int index = items.indexOf(item);
            if (index != -1) {
                settingsAdapter.clearBadge(index);
            }
        }
    }

    /**
     * Inflated without a parent. The usage variant shows the text state and hides the switch icon;
     * the notification variant does the reverse.
     */
    private View createNotiAccessGuideView(Context context, boolean forUsage) {
        View view = LayoutInflater.from(context).inflate(
            R.layout.fenix_noti_access_guidance, null);
        
        if (forUsage) {
            view.findViewById(R.id.icon_state_switch).setVisibility(View.GONE);
            view.findViewById(R.id.text_state).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.icon_state_switch).setVisibility(View.VISIBLE);
            view.findViewById(R.id.text_state).setVisibility(View.GONE);
        }
        
        return view;
    }


    /**
     * Only request code 9834, used for the usage access request, is handled, and the guide is
     * dismissed whatever the result code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (requestCode == 9834) {
            // Usage access settings returned, dismiss guide dialog
            if (usageGuideDialog != null) {
                usageGuideDialog.dismiss();
                usageGuideDialog = null;
            }
        }
    }

    /**
     * The adapter is built from items and itemMap; the fragment later edits those and reports each
     * positional change to the adapter.
     */
    private void setupRecyclerView(View rootView) {
        recyclerView = rootView.findViewById(R.id.recycleview);
        settingsAdapter = new SettingsAdapter(getContext(), items, itemMap);
        recyclerView.setAdapter(settingsAdapter);
        // The layout is not reversed.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAnimation(null);
        // Row spacing comes from the item margin dimension, converted to pixels.
        recyclerView.addItemDecoration(new SettingsAdapter.ItemSpacingDecoration(
            getResources().getDimensionPixelSize(R.dimen.fenix_local_video_item_margin)));
    }

    /**
     * Storage type 1 selects the SD card paths and any other value the internal paths. The first
     * non-empty path becomes the hint; with none, the method returns before touching either the
     * hint or the subtitle.
     */
    private void updateStorageLocation() {
        int storageType = StoragePaths.getStorageType();
        boolean useSdCard = (storageType == 1);
        String[] paths = useSdCard ? StoragePaths.pathsProvider.getSdCardPaths() : StoragePaths.pathsProvider.getInternalPaths();
        
        String location = null;
        for (String path : paths) {
            if (!TextUtils.isEmpty(path)) {
                location = path;
                break;
            }
        }
        
        if (TextUtils.isEmpty(location)) {
            return;
        }
        
        settingsAdapter.setItemHint(R.id.setting_item_videolocation, location);
        updateSaveLocationText();
    }

    /**
     * Returns the basic label only when the stored mode is 2; 0 and every other value give the
     * standard label.
     */
    private String getRecordModeText() {
        String standard = getString(R.string.fenix_setting_record_mode_standard);
        String basic = getString(R.string.fenix_setting_record_mode_basic);
        int mode = ResolutionOptions.getInstance(getContext()).getRecordModeValue();
        return (mode == 0 || 2 != mode) ? standard : basic;
    }

    /**
     * Shows the recordable time for whichever storage is selected. reportPageStay divides by 1000
     * and the result is multiplied back by 1000 here, so the remainder below 1000 is dropped:
     * 123456 becomes 123000.
     */
    private void updateSaveLocationText() {
        boolean useSdCard = (StoragePaths.getStorageType() == 1);
        String text = useSdCard ? getString(R.string.fenix_new_sd_card, 
            TimeFormatUtil.formatDuration(reportPageStay(StoragePaths.getSdCardFreeSpace()) * 1000, true))
            : getString(R.string.fenix_new_internal_storage, 
            TimeFormatUtil.formatDuration(reportPageStay(StoragePaths.getInternalFreeSpace()) * 1000, true));
        settingsAdapter.setItemSubtitle(R.id.setting_item_videolocation, text);
    }

    /**
     * Fills as many lines as the array holds, in order: free space in GB with two decimals, then
     * recordable time, then the auto-change alert. Example: 5368709120 bytes gives 5.00; a
     * two-slot array gets only the first two lines.
     */
    private void fillStorageInfo(long freeSpace, String[] output) {
        String freeSpaceGB = new DecimalFormat("0.00").format(freeSpace / 1024.0 / 1024.0 / 1024.0);
        for (int i = 0; i < output.length; i++) {
            if (i == 0) {
                output[0] = getString(R.string.fenix_available_store_space, freeSpaceGB);
            } else if (i == 1) {
                String recordTime = TimeFormatUtil.formatDuration(reportPageStay(freeSpace) * 1000, true);
                output[1] = getString(R.string.fenix_time_can_be_recorded, recordTime);
            } else if (i == 2) {
                output[2] = getString(R.string.fenix_auto_change_save_location_alert);
            }
        }
    }

    private void initLocationNames() {
        locationNames = new String[2];
        locationNames[0] = getString(R.string.fenix_choose_sdcard_internal_storage);
        locationNames[1] = getString(R.string.fenix_choose_sdcard_sd_card);
    }

    /**
     * Out-of-range indexes are logged and fall back to the internal-storage name at index 0.
     */
    private String getLocationName(int index) {
        initLocationNames();
        if (index < 0 || index >= locationNames.length) {
            Logger.warn("SettingsFragment", "invalidate location index");
            index = 0;
        }
        return locationNames[index];
    }

    /**
     * Adds 128000 to the configured bitrate when audio is on, passes the free bytes and that
     * bitrate to calcBitrate, and divides the result by 1000. Example: a bitrate of 4000000 with
     * audio on gives 4128000.
     */
    private long reportPageStay(long availableBytes) {
        int bitrate = ResolutionOptions.getInstance(getContext()).getBitrateValue();
        int videoBitrate = bitrate;
        if (SettingsMenuBuilder.isAudioEnabled()) {
            videoBitrate += 128000;
        }
        return VideoCodecHelper.calcBitrate(availableBytes, videoBitrate) / 1000;
    }

    /**
     * Listener fields are created with the fragment and shared by every dialog of their kind, each
     * forwarding to its matching on...Selected method.
     */
    private SettingListDialog.OnItemClickListener<SettingListDialogWrapper.ListItem> resolutionListener = (v, index, data) -> {
        onResolutionSelected(v, index, data);
    };

    private SettingListDialog.OnItemClickListener<SettingListDialogWrapper.ListItem> bitrateListener = (v, index, data) -> {
        onBitrateSelected(v, index, data);
    };

    private SettingListDialog.OnItemClickListener<SettingListDialogWrapper.ListItem> framerateListener = (v, index, data) -> {
        onFramerateSelected(v, index, data);
    };

    private SettingListDialog.OnItemClickListener<SettingListDialogWrapper.ListItem> countdownListener = (v, index, data) -> {
        onCountdownSelected(v, index, data);
    };

    /**
     * Location 0 is saved at once when it differs from the current type; any other new location
     * first needs the confirmation dialog. Picking the current location does nothing.
     */
    private SettingListDialog.OnItemClickListener<SettingListDialogWrapper.ListItem> saveLocationListener = new SettingListDialog.OnItemClickListener<SettingListDialogWrapper.ListItem>() {
        @Override
        public void onItemClick(View v, int location, SettingListDialogWrapper.ListItem data) {
            onLocationClicked(v, location, data);
        }
        
        public void onLocationClicked(View v, int location, SettingListDialogWrapper.ListItem data) {
            int currentLocation = StoragePaths.getStorageType();
            if (location == 0) {
                if (currentLocation != location) {
                    saveLocation(location, data.title);
                    // The flag is set only when a change was actually saved.
                    SettingPreferences.getInstance(getContext()).setCvlnEnabled(true);
                }
            } else if (currentLocation != location) {
                confirmLocationChange(location, data.title);
            }
        }
        
        private void confirmLocationChange(int location, String title) {
            View dialogView = LayoutInflater.from(getContext()).inflate(
                R.layout.fenix_settings_sdcard_choose_attention_layout, null);
            TextView attentionText = dialogView.findViewById(R.id.attention);
            attentionText.setText(getContext().getString(R.string.fenix_choose_sdcard_dialog_attention, 
                SettingsFragment.this.getString(com.tencent.bugly.crashreport.R.string.app_name)));
            
            // Cancel only dismisses. OK saves the location, dismisses the dialog and sets the same
            // flag as the direct path.
            new CustomDialog.CustomDialogBuilder(getContext())
                .setContent(dialogView)
                .setCancelable(true)
                .setPositiveButton(R.string.fenix_choose_sdcard_dialog_ok, (dialog, which) -> {
                    applyLocation(location, title, dialog, which);
                })
                .setNegativeButton(R.string.fenix_common_cancel, (dialog, which) -> {
                    dismissDialog(dialog, which);
                })
                .show();
        }
        
        private void applyLocation(int location, String title, DialogInterface dialog, int which) {
            saveLocation(location, title);
            dialog.dismiss();
            SettingPreferences.getInstance(getContext()).setCvlnEnabled(true);
        }
        
        private void dismissDialog(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
        
        // The broadcast also reaches this fragment's own receiver, which reloads the storage hint
        // and the recordable-time text.
        private void saveLocation(int location, String title) {
            AppSettings.getInstance(getContext()).setStorageLocation(location);
            LocalBroadcaster.getInstance(getContext())
                .send(new Intent("com.briroro.recorder.action.SAVE_LOCATION_CHANGED"));
        }
    };

    private SettingListDialog.OnItemClickListener<SettingListDialogWrapper.ListItem> languageListener = (v, position, data) -> {
        onLanguageSelected(v, position, data);
    };

    /**
     * The list is capped at three fifths of the screen height, for example 1200 px on a 2000 px
     * screen.
     */
    private void showLanguageDialog() {
        int screenHeight = DeviceInfo.getScreenHeight(getContext());
        new SettingListDialogWrapper.SettingListDialogBuilder()
            .setOnItemClickListener(languageListener)
            .setItems(Arrays.asList(SettingsMenuBuilder.getLanguageOptions()))
            .setSelectedItem(LanguageHelper.getCurrentLanguageName())
            .setMaxHeight(screenHeight * 3 / 5)
            .setTitle(getString(R.string.fenix_languages_dialog_title))
            .build(getContext())
            .show();
    }

    private void showResolutionDialog() {
        new SettingListDialogWrapper.SettingListDialogBuilder()
            .setOnItemClickListener(resolutionListener)
            .setItems(Arrays.asList(SettingsMenuBuilder.getResolutionOptions()))
            .setSelectedItem(SettingsMenuBuilder.getResolutionLabel())
            .setTitle(getString(R.string.fenix_setting_resolution))
            .build(getContext())
            .show();
    }

    private void showBitrateDialog() {
        new SettingListDialogWrapper.SettingListDialogBuilder()
            .setOnItemClickListener(bitrateListener)
            .setItems(Arrays.asList(SettingsMenuBuilder.getBitrateOptions(getContext())))
            .setSelectedItem(SettingsMenuBuilder.getBitrateLabel(getContext()))
            .setTitle(getString(R.string.fenix_setting_bitrate))
            .build(getContext())
            .show();
    }

    private void showFramerateDialog() {
        new SettingListDialogWrapper.SettingListDialogBuilder()
            .setOnItemClickListener(framerateListener)
            .setItems(Arrays.asList(SettingsMenuBuilder.getFramerateOptions(getContext())))
            .setSelectedItem(SettingsMenuBuilder.getFramerateLabel(getContext()))
            .setTitle(getString(R.string.fenix_setting_framerate))
            .build(getContext())
            .show();
    }

    private void showSaveLocationDialog() {
        // A null SD card path hides the SD entry and its info lines.
        String sdCardPath = StorageStateHelper.getSdCardPath(FenixRecorderApplication.getAppContext());
        boolean hasSdCard = (sdCardPath != null);
        
        List<String> locations = new ArrayList<String>();
        locations.add(getLocationName(0));
        if (hasSdCard) {
            locations.add(getLocationName(1));
        }
        
        List<String[]> subtitles = new ArrayList<String[]>();
        // The internal entry gets two info lines; the SD array has three slots, so it also gets
        // the auto-change alert.
        String[] internalInfo = new String[2];
        fillStorageInfo(StoragePaths.getInternalFreeSpace(), internalInfo);
        subtitles.add(internalInfo);
        
        if (hasSdCard) {
            String[] sdCardInfo = new String[3];
            fillStorageInfo(StoragePaths.getSdCardFreeSpace(), sdCardInfo);
            subtitles.add(sdCardInfo);
        }
        
        // The selected entry is matched by name from the storage type, so type 1 marks the SD
        // entry and type 0 the internal one.
        new SettingListDialogWrapper.SettingListDialogBuilder()
            .setOnItemClickListener(saveLocationListener)
            .setItems(locations)
            .setSubheads(subtitles)
            .setDisabledItems(null)
            .setSelectedItem(getLocationName(StoragePaths.getStorageType()))
            .setTitle(getString(R.string.fenix_choose_sdcard_title))
            .build(getContext())
            .show();
    }

    private void showCountdownDialog() {
        new SettingListDialogWrapper.SettingListDialogBuilder()
            .setOnItemClickListener(countdownListener)
            .setItems(Arrays.asList(getResources().getStringArray(R.array.fenix_countdown)))
            .setSelectedItem(SettingsMenuBuilder.getCountdownLabel(getContext()))
            .setTitle(getString(R.string.fenix_setting_countdown))
            .build(getContext())
            .show();
    }

    /**
     * The message is limited to three lines, and NO_GRAVITY is set on the dialog before it is
     * shown.
     */
    private void showFeedbackDialog() {
        CustomDialog feedbackDialog = new CustomDialog.CustomDialogBuilder(getContext())
            .setTitle(R.string.vids_feedback)
            .setMessage(getString(R.string.vids_feedback_dialog_message, 
                getString(R.string.fenix_recorder_gmail)))
            .setMessageMaxLines(3)
            .setCanceledOnTouchOutside(true)
            .setCancelable(true)
            .build();
        feedbackDialog.setGravity(Gravity.NO_GRAVITY);
        feedbackDialog.show();
    }

    private void openAboutPage() {
        Intent aboutIntent = new Intent();
        aboutIntent.setClass(getContext(), AboutActivity.class);
        startActivity(aboutIntent);
    }

    /**
     * The switch and image fields are set here and cleared on dismiss. The initial switch state
     * and image visibility come from the saved watermark flag.
     */
    private void showWatermarkDialog() {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.fenix_water_mark_dialog, null);
        watermarkSwitch = dialogView.findViewById(R.id.watermark_switch);
        watermarkImage = dialogView.findViewById(R.id.water_mark_gb);
        
        // A tap anywhere on the row is forwarded to the switch, so the same click interceptor
        // applies.
        dialogView.findViewById(R.id.item_water_mark).setOnClickListener((v) -> {
            onWatermarkRowClick(v);
        });
        
        CustomDialog watermarkDialog = new CustomDialog.CustomDialogBuilder(getActivity())
            .setTitle(R.string.fenix_watermark)
            .setContent(dialogView)
            .setCanceledOnTouchOutside(true)
            .setCancelable(true)
            .build();
        
        boolean isEnabled = AppSettings.getInstance(getContext()).isWatermarkEnabled();
        watermarkSwitch.setChecked(isEnabled);
        watermarkImage.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        
        watermarkSwitch.setClickInterceptor((isChecked) -> {
            return onWatermarkClickIntercept(isChecked);
        });
        
        watermarkSwitch.setOnCheckedChangeListener((view, isChecked) -> {
            onWatermarkChecked(view, isChecked);
        });
        
        watermarkDialog.setOnDismissListener((dialog) -> {
            onWatermarkDialogDismiss(dialog);
        });
        watermarkDialog.show();
    }

    private void onWatermarkRowClick(View parentLayout) {
        if (watermarkSwitch != null) {
            watermarkSwitch.performClick();
        }
    }

    /**
     * Opens the premium screen and returns true only when isChecked is true, the premium feature
     * is on and the user is not premium; otherwise returns false.
     */
    private boolean onWatermarkClickIntercept(boolean isChecked) {
        if (isChecked && PremiumGate.isPremiumFeatureEnabled() && !PremiumGate.isPremium()) {
            PremiumDialogActivity.startWithType(getContext(), 0, "remove_watermark");
            return true;
        }
        return false;
    }

    private void onWatermarkChecked(FenixSwitchButton buttonView, boolean isChecked) {
        setWatermarkEnabled(isChecked);
    }

    private void onWatermarkDialogDismiss(DialogInterface dialog) {
        watermarkSwitch = null;
        watermarkImage = null;
    }

    /**
     * Saves first, then updates the image and the list item's subtitle from the saved state.
     */
    private void setWatermarkEnabled(boolean isEnabled) {
        AppSettings.getInstance(getContext()).setWatermarkEnabled(isEnabled);
        updateWatermarkView(isEnabled);
    }

    /**
     * The image is touched only while the dialog is open; the list subtitle is updated in every
     * case.
     */
    private void updateWatermarkView(boolean isEnabled) {
        if (watermarkImage != null) {
            watermarkImage.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        }
        String watermarkLabel = SettingsMenuBuilder.getWatermarkLabel(getContext());
        settingsAdapter.setItemSubtitle(R.id.setting_item_watermark, watermarkLabel);
    }

    private void showRecordModeDialog() {
        String standard = getString(R.string.fenix_setting_record_mode_standard);
        String basic = getString(R.string.fenix_setting_record_mode_basic);
        String standardDesc = getString(R.string.fenix_setting_record_mode_standard_subtitle);
        String basicDesc = getString(R.string.fenix_setting_record_mode_basic_subtitle);
        
        String[] modes = new String[]{standard, basic};
        // One description array per mode, in the same order as modes, so index 0 describes
        // standard and index 1 basic.
        List<String[]> descriptions = new ArrayList<String[]>(2);
        descriptions.add(new String[]{standardDesc});
        descriptions.add(new String[]{basicDesc});
        
        new SettingListDialogWrapper.SettingListDialogBuilder()
            .setOnItemClickListener((v, position, data) -> {
                onRecordModeSelected(v, position, data);
            })
            .setItems(Arrays.asList(modes))
            .setSubheads(descriptions)
            .setSelectedItem(getRecordModeText())
            .setTitle(getString(R.string.fenix_setting_record_mode))
            .build(getContext())
            .show();
    }

    /**
     * Position 0 saves mode 0 and resets the record-mode hint; position 1 saves mode 2, which
     * getRecordModeText shows as basic.
     */
    private void onRecordModeSelected(View view, int position, SettingListDialogWrapper.ListItem data) {
        if (position == 0) {
            ResolutionOptions.getInstance(getContext()).setRecordModeValue(0);
            AppSettings.getInstance(getContext()).resetRecordModeHint();
        } else if (position == 1) {
            ResolutionOptions.getInstance(getContext()).setRecordModeValue(2);
        }
        settingsAdapter.setItemSubtitle(R.id.setting_item_recordmode, getRecordModeText());
    }

    private void showOrientationDialog() {
        String auto = getString(R.string.fenix_auto);
        String landscape = getString(R.string.landscape);
        String portrait = getString(R.string.portrait);
        
        String[] orientations = new String[]{auto, landscape, portrait};
        
        new SettingListDialogWrapper.SettingListDialogBuilder()
            .setOnItemClickListener((v, position, data) -> {
                onOrientationSelected(v, position, data);
            })
            .setItems(Arrays.asList(orientations))
            .setSelectedItem(SettingsMenuBuilder.getOrientationLabel(getContext()))
            .setTitle(getString(R.string.fenix_video_orientation))
            .build(getContext())
            .show();
    }

    /**
     * Positions 0, 1 and 2 map to stored values 100, 102 and 103. The subtitle is then read back
     * from storage rather than taken from data.
     */
    private void onOrientationSelected(View view, int position, SettingListDialogWrapper.ListItem data) {
        if (position == 0) {
            ResolutionOptions.getInstance(getContext()).setOrientationValue(100);
        } else if (position == 1) {
            ResolutionOptions.getInstance(getContext()).setOrientationValue(102);
        } else if (position == 2) {
            ResolutionOptions.getInstance(getContext()).setOrientationValue(103);
        }
        settingsAdapter.setItemSubtitle(R.id.setting_item_record_orientation, SettingsMenuBuilder.getOrientationLabel(getContext()));
    }

    /**
     * Resolution and bitrate feed the recordable-time estimate, so the location text is refreshed
     * too; framerate and countdown selections do not refresh it.
     */
    private void onResolutionSelected(View view, int position, SettingListDialogWrapper.ListItem data) {
        SettingsMenuBuilder.setResolution(position);
        updateSaveLocationText();
        settingsAdapter.setItemSubtitle(R.id.setting_item_resolution, data.title);
        SettingsAnalytics.logResolutionChange(data.title);
    }

    private void onBitrateSelected(View view, int position, SettingListDialogWrapper.ListItem data) {
        SettingsMenuBuilder.setBitrate(position);
        updateSaveLocationText();
        settingsAdapter.setItemSubtitle(R.id.setting_item_bitrate, data.title);
        SettingsAnalytics.logBitrateChange(data.title);
    }

    private void onFramerateSelected(View view, int position, SettingListDialogWrapper.ListItem data) {
        SettingsMenuBuilder.setFramerate(position);
        settingsAdapter.setItemSubtitle(R.id.setting_item_framerate, data.title);
        SettingsAnalytics.logFramerateChange(data.title);
    }

    private void onCountdownSelected(View view, int position, SettingListDialogWrapper.ListItem data) {
        SettingsMenuBuilder.setCountdown(getContext(), data.title);
        settingsAdapter.setItemSubtitle(R.id.setting_item_countdown, data.title);
    }

    /**
     * Acts only when the chosen name differs from the current one. The name is saved and applied
     * before the restart.
     */
    private void onLanguageSelected(View view, int position, SettingListDialogWrapper.ListItem data) {
        if (!TextUtils.equals(LanguageHelper.getCurrentLanguageName(), data.title)) {
            AppSettings.getInstance(getContext()).setLanguageName(data.title);
            LanguageHelper.setLanguage(data.title);
            restartForLanguage(view.getContext());
        }
    }

    /**
     * Restarts home with CLEAR_TOP on the settings tab, then sends a quit-all broadcast and a
     * local language-changed broadcast.
     */
    private void restartForLanguage(Context context) {
        Intent homeIntent = new Intent();
        homeIntent.setClass(context, HomeActivity.class);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        homeIntent.putExtra("key_tab", "settings");
        startActivity(homeIntent);
        QuitBroadcastActivity.broadcastQuitAll(context);
        LocalBroadcaster.getInstance(getContext()).send(new Intent("com.briroro.recorder.LANGUAGE_CHANGED"));
    }

    @Override
    public String getPageName() {
        // Uses the fully qualified class name as the tracked page name.
        return getClass().getName();
    }

    /**
     * An IllegalArgumentException from dismiss is caught so teardown continues. The receiver
     * registered in onCreateView is removed after the superclass call.
     */
    @Override
    public void onDestroyView() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
            }
            dialog = null;
        }
        super.onDestroyView();
        LocalBroadcaster.getInstance(getContext()).unregister(storageReceiver);
    }

    private void registerStorageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.briroro.recorder.action.MEDIA_MOUNT_STATE_CHANGED");
        filter.addAction("action_brush_enable_change");
        filter.addAction("action_gif_enable_change");
        filter.addAction("action_show_touch_enable_change");
        filter.addAction("action_watermark_enable_change");
        filter.addAction("com.briroro.recorder.action.CAMERA_STATE_CHANGED");
        filter.addAction("com.briroro.recorder.action.SHAKE_STOP_REC");
        filter.addAction("action_screenshot_enable_change");
        filter.addAction("action_storage_permission_granted");
        filter.addAction("com.briroro.recorder.action.SAVE_LOCATION_CHANGED");
        LocalBroadcaster.getInstance(getContext()).register(storageReceiver, filter);
    }

    private BroadcastReceiver storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the fragment is not added are ignored.
            if (!isAdded()) {
                return;
            }
            String action = intent.getAction();
            if (TextUtils.equals("com.briroro.recorder.action.MEDIA_MOUNT_STATE_CHANGED", action)) {
                // A mount change is re-sent as a save-location change, which this receiver then
                // handles by reloading the storage location.
                LocalBroadcaster.getInstance(getContext()).send(new Intent("com.briroro.recorder.action.SAVE_LOCATION_CHANGED"));
            } else if ("action_brush_enable_change".equals(action)) {
                // A missing extra reads as false, which disables the item; the gif, show-touch,
                // watermark and screenshot cases below work the same way.
                boolean enabled = intent.getBooleanExtra("extra_brush_enable", false);
                settingsAdapter.setItemEnabled(R.id.setting_item_brush, enabled);
            } else if ("action_gif_enable_change".equals(action)) {
                boolean enabled = intent.getBooleanExtra("extra_gif_enable", false);
                settingsAdapter.setItemEnabled(R.id.setting_item_gifrec, enabled);
            } else if ("action_show_touch_enable_change".equals(action)) {
                boolean enabled = intent.getBooleanExtra("extra_show_touch_enable", false);
                settingsAdapter.setItemEnabled(R.id.setting_item_showtouch, enabled);
            } else if (TextUtils.equals(action, "com.briroro.recorder.action.CAMERA_STATE_CHANGED")) {
                // Closed and error both disable the camera item and opened enables it; any other
                // state leaves it unchanged.
                String state = intent.getStringExtra("state");
                if (TextUtils.equals(state, "state_closed")) {
                    settingsAdapter.setItemEnabled(R.id.setting_item_camera, false);
                } else if (TextUtils.equals(state, "state_opened")) {
                    settingsAdapter.setItemEnabled(R.id.setting_item_camera, true);
                } else if (TextUtils.equals(state, "state_error")) {
                    settingsAdapter.setItemEnabled(R.id.setting_item_camera, false);
                }
            } else if ("action_watermark_enable_change".equals(action)) {
                boolean enabled = intent.getBooleanExtra("extra_watermark_enable", false);
                // The dialog switch is synced only while the watermark dialog is open; the list
                // subtitle is updated either way.
                if (watermarkSwitch != null) {
                    watermarkSwitch.setChecked(enabled);
                }
                updateWatermarkView(enabled);
            } else if ("action_screenshot_enable_change".equals(action)) {
                boolean enabled = intent.getBooleanExtra("extra_screenshot_enable", false);
                settingsAdapter.setItemEnabled(R.id.setting_item_screenshot, enabled);
            } else if ("com.briroro.recorder.action.SHAKE_STOP_REC".equals(action)) {
                String subtitle = SettingsMenuBuilder.getShakeStopLabel(getContext());
                settingsAdapter.setItemSubtitle(R.id.setting_item_shakestop, subtitle);
            } else if (TextUtils.equals("action_storage_permission_granted", action)) {
                updateStorageLocation();
            } else if (TextUtils.equals("com.briroro.recorder.action.SAVE_LOCATION_CHANGED", action)) {
                updateStorageLocation();
            }
        }
    };

    /**
     * Logs out and then releases the platform.
     */
    private void performLogout() {
        YouTubeLoginManager.getInstance(getContext()).logout();
        PlatformManager.releasePlatform(getContext());
    }

    private void showLogoutDialog() {
        // Does nothing, showing no dialog, when the login manager is not ready.
        if (!YouTubeLoginManager.getInstance(getContext()).isReadyToUse()) {
            return;
        }
        
        CustomDialog logoutDialog = new CustomDialog(getContext());
        logoutDialog.setTitle(null);
        logoutDialog.setCanceledOnTouchOutside(true);
        
        View logoutView = LayoutInflater.from(getContext()).inflate(R.layout.fenix_emoji_dialog_layout, null);
        logoutView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ImageView iconView = logoutView.findViewById(R.id.emoji_icon);
        iconView.setImageResource(R.drawable.fenix_delete_dialog_icon);
        logoutView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) logoutView.findViewById(R.id.emoji_message)).setText(R.string.fenix_log_out_prompt);
        logoutDialog.setContent(logoutView);
        
        // Confirm logs out before dismissing; cancel uses a null listener.
        logoutDialog.setPositiveButton(R.string.fenix_common_confirm, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                performLogout();
                dialog.dismiss();
            }
        });
        logoutDialog.setNegativeButton(R.string.fenix_common_cancel, null);
        logoutDialog.show();
    }


}
