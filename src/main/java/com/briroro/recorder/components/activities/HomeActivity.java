/*
 * Runs the app's main screen: a four-page ViewPager with a tab bar, a floating record button, and
 * a premium entrance area in the title. onCreate builds the views, opens the tab named in the
 * launch intent, registers one local broadcast receiver, and starts first-launch and permission
 * guides. Tab names map to pager indexes through one fixed list, so the name list and the fragment
 * list must stay in the same order. Billing callbacks, LiveData observers and lifecycle hooks all
 * update the shared sandboxMode and saleActive flags, then call onCancel to redraw the premium
 * views. Broadcasts from pages and from the pager listener switch tabs, toggle the record button
 * and trigger guides.
 */
package com.briroro.recorder.components.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.Group;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BaseTrackedFragment;
import com.briroro.recorder.BillingQuitBaseActivity;
import com.briroro.recorder.BillingLogger;
import com.briroro.recorder.BillingUtils;
import com.briroro.recorder.BroadcastHelper;
import com.briroro.recorder.BaseTabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import com.briroro.recorder.ImageLoader;
import com.briroro.recorder.Logger;
import com.briroro.recorder.MediaFileUtils;
import com.briroro.recorder.NotificationCanceller;
import com.briroro.recorder.NotificationGuide;
import com.briroro.recorder.PermissionChecker;
import com.briroro.recorder.PictureListFragment;
import com.briroro.recorder.PremiumCommonUtils;
import com.briroro.recorder.PremiumConfig;
import com.briroro.recorder.PremiumGate;
import com.briroro.recorder.RateManager;
import com.briroro.recorder.RecordNotificationFactory;
import com.briroro.recorder.SettingsFragment;
import com.briroro.recorder.SkuCache;
import android.support.v4.app.Fragment;
import com.briroro.recorder.ThreadUtils;
import com.briroro.recorder.ToolsFragment;
import com.briroro.recorder.ToolsNewMarkPrefs;
import com.briroro.recorder.LocalVideosFragment;
import com.briroro.recorder.Discount;
import com.briroro.recorder.GuideDialogHelper;
import android.arch.lifecycle.ViewModelProviders;
import com.briroro.recorder.AppSettings;
import com.briroro.recorder.DeviceInfo;
import com.briroro.recorder.CutoutHelper;
import com.briroro.recorder.base.ui.FenixTabLayout;
import com.briroro.recorder.main.HomeViewModel;
import com.briroro.recorder.module.billing.viewmodel.SubscriptionViewModel;
import com.briroro.recorder.module.floatwindow.recorder.homepage.HomePageRecView;
import com.briroro.recorder.module.subscription.SaleCountDownView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * App主界面
 */
public class HomeActivity extends BillingQuitBaseActivity {

    private ViewPager viewPager;
    private HomeActivity.HomePagerAdapter pagerAdapter;

    private HomePageRecView recorderButton;

    private ImageView premiumEntranceView;
    private ImageView vipIconView;
    private SaleCountDownView saleCountDownView;

    private View settingsRedDot;
    private View toolsRedDot;

    private boolean shareRateTriggered;

    /**
     * Set by HomePagerAdapter.setPrimaryItem each time the pager settles on a page; onBackPressed
     * reads it to decide whether to leave batch mode first.
     */
    private Fragment currentPage;
    /**
     * Mirrors whether recorderButton is shown; every path that changes the button's visibility
     * updates it too.
     */
    public boolean recVisible = true;

    private List<String> tabNames = null;
    /**
     * Maps a tab name to its pager index, building the name list on first use; the order must
     * match createPages. For example, "tools" gives 2, while null or an unknown name gives -1 from
     * indexOf.
     */
    private int onSuccess(String tabName) {
        if (tabNames == null) {
            tabNames = new ArrayList<>();
            tabNames.add("localVideos");
            tabNames.add("screenShot");
            tabNames.add("tools");
            tabNames.add("settings");
        }

        return tabNames.indexOf(tabName);
    }

    /**
     * True while a discount sale should replace the plain premium entrance with the countdown
     * view; changed by the discount and remaining-time observers.
     */
    private boolean saleActive = false;

    /**
     * Set only by the batch delete mode broadcast; while true, a request to show the record button
     * hides it instead.
     */
    private boolean batchDeleteMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView so the cutout layout mode is set on the window before any
        // content is laid out.
        logSetupEvent();

        setContentView(R.layout.fenix_home_layout);
        initViews();
        onHide();

        // Runs after initViews because it needs viewPager and recorderButton; handleNewIntent does
        // nothing if viewPager is null.
        handleNewIntent(getIntent());

        // 注册监听
        registerReceivers();

        NotificationCanceller.cancel(getApplicationContext(),"SCENE_GUIDE");
        showStartupGuides();
        // Registers LiveData observers, which only deliver while the activity is at least started.
        isPremiumScreen();
        PremiumGate.shouldShowUpdatePrompt();
    }

    @Override
    public void registerQuitReceiver() {
        reportPageShow();
    }

    @Override
    public void onInventoryLoaded(final int result, final SkuCache inventory) {
        // Passes the result to ThreadUtils.execute; handleInventory later posts the view refresh
        // back with ThreadUtils.postToMain.
        ThreadUtils.execute(() -> handleInventory(result, inventory));
    }

    private void handleInventory(int result, SkuCache inventory) {
        Logger.i("BillingQuitBaseActivity", "Query inventory finished.");
        // Any nonzero result is a failed query and leaves the current subscription state
        // untouched.
        if (result != 0) {
            Logger.d("BillingQuitBaseActivity", "Failed to query inventory: " + result);
            return;
        }
        Logger.i("BillingQuitBaseActivity", "Query inventory was successful.");
        final boolean subscribed = BillingUtils.verifySubscription(inventory, this);

        // When the subscription state flips, the entrance-show log is armed again so the next
        // onCancel logs it with the new state.
        if (sandboxMode != subscribed) {
            premiumLoadReported = false;
        }
        sandboxMode = subscribed;
        ThreadUtils.postToMain(() -> onCancel());
    }

    @Override
    public void unregisterQuitReceiver() {
        // Clears the subscription in memory and in PremiumConfig, closes premium features, then
        // redraws so the VIP badge disappears.
        sandboxMode = false;
        PremiumConfig.getInstance(this).setSubscribed(false);
        PremiumCommonUtils.closePremiumFeatures(this);
        onCancel();
    }

    /**
     * One-shot guards so each entrance log fires at most once, except that premiumLoadReported is
     * reset when the subscription state changes.
     */
    private boolean premiumLoadReported;
    private boolean premiumShownReported;

    /**
     * Picks one of three premium title states: subscribed shows the VIP badge and a static
     * entrance icon; a sale shows the countdown; otherwise it shows the animated entrance. It
     * returns early if the activity is no longer alive, since posted tasks and observers can call
     * it late.
     */
    private void onCancel() {
        if (!isActivityAlive(this)) {
            return;
        }
        if (PremiumGate.isPremiumFeatureEnabled()) {
            if (sandboxMode) {
                vipIconView.setVisibility(View.VISIBLE);
                vipIconView.setImageResource(R.drawable.fenix_subscription_vip_logo);
                premiumEntranceView.setVisibility(View.VISIBLE);
                premiumEntranceView.setImageResource(R.drawable.fenix_premium_entrance_icon);
                saleCountDownView.setVisibility(View.GONE);
            } else {
                vipIconView.setVisibility(View.GONE);
                if (saleActive) {
                    saleCountDownView.setVisibility(View.VISIBLE);
                    premiumEntranceView.setVisibility(View.GONE);
                    if (!premiumShownReported) {
                        premiumShownReported = true;
                        BillingLogger.logSaleEntranceShow();
                    }
                } else {
                    saleCountDownView.setVisibility(View.GONE);
                    premiumEntranceView.setVisibility(View.VISIBLE);
                    ImageLoader.requestManager(this)
                            .load(R.drawable.fenix_premium_entrance_animation_home)
                            .into(premiumEntranceView);
                }
            }

            if (!premiumLoadReported) {
                premiumLoadReported = true;
                BillingLogger.logEntranceShow("home", sandboxMode);
            }
        } else {
            // With premium features off, both premium views stay hidden whatever the subscription
            // state.
            premiumEntranceView.setVisibility(View.GONE);
            vipIconView.setVisibility(View.GONE);
        }
    }

    /**
     * On API 28 and above, measures the display cutout once: while the stored height is 0, it
     * switches the window to short-edge cutout mode and measures after layout. A nonzero stored
     * height skips all of this on later launches.
     */
    private void logSetupEvent() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int cutoutHeight = AppSettings.getInstance(this).getCutoutHeight();
            if (cutoutHeight == 0) {
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(attributes);
                // Posting to the decor view defers the measurement until the view has been
                // attached and laid out, when the cutout insets can be read.
                getWindow().getDecorView().post(() -> saveCutoutHeight());
            }
        }
    }

    private void saveCutoutHeight() {
        int cutoutHeight = CutoutHelper.getCutoutHeight(getWindow().getDecorView());
        AppSettings.getInstance(this).setCutoutHeight(cutoutHeight);
    }

    /**
     * Always observes the settings red dot; discount and countdown observers are added only when
     * premium features are enabled.
     */
    private void isPremiumScreen() {
        ViewModelProviders.of(this)
                .get(HomeViewModel.class)
                .getSettingsRedDot()
                .observe(this, this::onSettingsDotChanged);

        if (PremiumGate.isPremiumFeatureEnabled()) {
            SubscriptionViewModel model = ViewModelProviders.of(this).get(SubscriptionViewModel.class);
            model.getStatusLiveData().observe(this, (discount -> onDiscountChanged(model, discount)));
            model.getRemainingTimeLiveData().observe(this, (time -> onRemainingTimeChanged(time)));
        }
    }

    /**
     * Ignores null values, and calls made before initViews found the settings tab's dot view.
     */
    private void onSettingsDotChanged(Boolean newToolsGone) {
        if (newToolsGone != null && settingsRedDot != null) {
            settingsRedDot.setVisibility(newToolsGone ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * A null discount ends the sale. Otherwise saleActive follows
     * PremiumGate.shouldShowPromoPrompt(), and a positive remaining time is handed to the model.
     */
    private void onDiscountChanged(SubscriptionViewModel model, Discount discountSource) {
        if (discountSource != null) {
            saleActive = PremiumGate.shouldShowPromoPrompt();
            if (saleActive && discountSource.getRemainingMillis() > 0) {
                model.setRemainingTime(discountSource.getRemainingMillis());
            }
        } else {
            saleActive = false;
        }
    }

    /**
     * A null or non-positive time ends the sale. Either way it redraws, so the countdown view
     * hides once the time runs out.
     */
    private void onRemainingTimeChanged(Long remainingTime) {
        if (remainingTime != null && remainingTime > 0) {
            saleCountDownView.setTime(remainingTime);
        } else {
            saleActive = false;
        }
        onCancel();
    }

    /**
     * A first launch opens WelcomeActivity and marks it done, so later launches take the else
     * branch: the notification guide, then the permission check once the checker is ready.
     */
    public void showStartupGuides() {
        if (AppSettings.getInstance(this).isFirstLaunch()) {
            WelcomeActivity.start(this);
            AppSettings.getInstance(this).setFirstLaunchDone();
        } else {
            if (NotificationGuide.allModulesEnabled()) {
                NotificationGuide.launchApp(this, true);
            }

            PermissionChecker permissionChecker = PermissionChecker.getInstance(this);
            permissionChecker.runWhenReady(() -> onPermissionCheckerReady(permissionChecker));
        }
    }

    private void onPermissionCheckerReady(PermissionChecker permissionChecker) {
        // If permission 1 still needs requesting, the heads-up guide appears only after a grant in
        // either callback; the record button guide is shown only when no request was needed.
        if (permissionChecker.needsRequest(getApplicationContext(), 1)) {
            permissionChecker.request(HomeActivity.this, new PermissionChecker.Callback() {

                @Override
                public void onResult(boolean granted) {
                    if (granted) {
                        showHeadsUpGuide();
                    }
                }

                @Override
                public void onRecheck(boolean granted) {
                    if (granted) {
                        showHeadsUpGuide();
                    }
                }
            });
        } else {
            showRecBtnGuidance();
        }
    }

    /**
     * Shows the record button guide at most once, recording that it has been shown right after
     * showing it.
     */
    private void showRecBtnGuidance() {
        if (!AppSettings.getInstance(this).isRecButtonGuideShown()) {
            recorderButton.showGuide();
            AppSettings.getInstance(this).setRecButtonGuideShown();
        }
    }

    private void showHeadsUpGuide() {
        NotificationGuide.quitApp(this.getApplicationContext());
    }

    /**
     * Handles the six local actions registered in registerReceivers; it is unregistered in
     * onDestroy.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals("com.briroro.recorder.action.change_home_tab", action)) {
                String tab = intent.getStringExtra("key_tab");
                int index = onSuccess(tab);
                // Unknown tab names give -1 and are ignored, and so are broadcasts that arrive
                // before viewPager exists.
                if (index != -1 && viewPager != null)  {
                    viewPager.setCurrentItem(index);
                }
            } else if (TextUtils.equals("com.briroro.recorder.action.trigger_rate", action)) {
                // Only the "resultShare" reason sets the flag; onResume uses it once and then
                // clears it.
                String reason = intent.getStringExtra("reason");
                if (TextUtils.equals(reason, "resultShare")) {
                    shareRateTriggered = true;
                }
            } else if (TextUtils.equals("com.briroro.rec.homepage.rec", action)) {
                boolean recGuiding = AppSettings.getInstance(context).isHomeRecButtonEnabled();
                boolean recVisibleIntent = intent.getBooleanExtra("rec_visible", false);
                // The button is shown only if the setting enables it, the sender asks for it, and
                // no batch delete is active; any other combination hides it.
                if (recGuiding && recVisibleIntent && !batchDeleteMode) {
                    recVisible = true;
                    recorderButton.setVisibility(View.VISIBLE);
                } else {
                    recVisible = false;
                    recorderButton.setVisibility(View.GONE);
                }
            }else if (TextUtils.equals("com.briroro.rec.batch.delete.mode", action)){
                batchDeleteMode = intent.getBooleanExtra("batchDeleteMode", false);
            } else if (TextUtils.equals("com.briroro.rec.homepage.recbtn.guidance", action)){
                showRecBtnGuidance();
            } else if (TextUtils.equals("com.briroro.rec.notification.guide.heads.up", action)) {
                RecordNotificationFactory.showRecordNotification(HomeActivity.this);
            }
        }
    };

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.briroro.recorder.action.change_home_tab");
        filter.addAction("com.briroro.recorder.action.trigger_rate");
        filter.addAction("com.briroro.rec.homepage.rec");
        filter.addAction("com.briroro.rec.homepage.recbtn.guidance");
        filter.addAction("com.briroro.rec.batch.delete.mode");
        filter.addAction("com.briroro.rec.notification.guide.heads.up");
        // Registered through BroadcastHelper rather than on the Context directly, and unregistered
        // through the same helper in onDestroy.
        BroadcastHelper.getInstance(this).registerReceiver(receiver, filter);
    }

    /**
     * Selects the requested tab, then shows the record button only when the setting allows it and
     * the tab is "localVideos". A missing tab keeps the current page but still hides the button.
     */
    private void handleNewIntent(Intent intent) {
        if (intent != null && viewPager != null) {
            String tab = intent.getStringExtra("key_tab");
            int index = onSuccess(tab);
            if (index >= 0) {
                viewPager.setCurrentItem(index);
            }
            if (AppSettings.getInstance(this).isHomeRecButtonEnabled() && "localVideos".equals(tab)) {
                recorderButton.setVisibility(View.VISIBLE);
                recVisible = true;
            } else {
                recorderButton.setVisibility(View.GONE);
                recVisible = false;
            }
        }
    }

    /**
     * The order here defines the pager indexes that onSuccess returns.
     */
    private List<BaseTrackedFragment> createPages() {
        List<BaseTrackedFragment> fragments = new ArrayList<>();

        fragments.add(LocalVideosFragment.newInstance());
        fragments.add(PictureListFragment.newInstance());
        fragments.add(ToolsFragment.newInstance());
        fragments.add(SettingsFragment.newInstance());

        return fragments;
    }

    @SuppressLint("CutPasteId")
    private void initViews() {
        // When premium features are off, the whole title group is hidden before any view lookups.
        if (!PremiumGate.isPremiumFeatureEnabled()) {
            hideOverseaTitle();
        }

        viewPager = findViewById(R.id.fenix_view_pager);
        FenixTabLayout tabLayout = findViewById(R.id.fenix_home_tab_bar);

        List<BaseTrackedFragment> pages = createPages();

        pagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), pages);

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pagerAdapter);
        // Five is more than the four pages, so the pager never destroys any page's view.
        viewPager.setOffscreenPageLimit(5);

        tabLayout.setupWithViewPager(viewPager);

        // Each tab is looked up by its name's index, so icons stay correct if the lists are
        // reordered together; a missing tab is skipped.
        BaseTabLayout.TabItem videoTabItem = tabLayout.getTabAt(onSuccess("localVideos"));
        if (videoTabItem != null) {
            videoTabItem.setIcon(R.drawable.fenix_local_video_icon_selector);
        }

        BaseTabLayout.TabItem gifTabItem = tabLayout.getTabAt(onSuccess("screenShot"));
        if (gifTabItem != null) {
            gifTabItem.setIcon(R.drawable.fenix_picture_list_icon_selector);
        }

        BaseTabLayout.TabItem picToolsTabItem = tabLayout.getTabAt(onSuccess("tools"));
        if (picToolsTabItem != null) {
            // The tools and settings tabs use a custom layout with a red-dot view, kept in
            // toolsRedDot and settingsRedDot for later visibility changes.
            picToolsTabItem.setCustomView(R.layout.fenix_settings_icon_with_dot);
            ImageView iconView = Objects.requireNonNull(picToolsTabItem.getCustomView()).findViewById(R.id.icon);
            iconView.setImageResource(R.drawable.fenix_picture_tools_icon_selector);
            toolsRedDot = picToolsTabItem.getCustomView().findViewById(R.id.fenix_small_red_dot);
        }

        BaseTabLayout.TabItem settingsItem = tabLayout.getTabAt(onSuccess("settings"));
        if (settingsItem != null) {
            settingsItem.setCustomView(R.layout.fenix_settings_icon_with_dot);
            settingsRedDot = settingsItem.getCustomView().findViewById(R.id.fenix_small_red_dot);
        }

        recorderButton = findViewById(R.id.fenix_home_recorder_button);

        premiumEntranceView = findViewById(R.id.fenix_premium_entrance);
        premiumEntranceView.setOnClickListener(this::onPremiumClick);
        vipIconView = findViewById(R.id.fenix_premium_vip);
        saleCountDownView = findViewById(R.id.fenix_premium_sale_entrance);

        // Sets the initial premium title state; the billing and discount callbacks redraw it
        // later.
        onCancel();
    }

    private void onPremiumClick(View view) {
        BillingLogger.logEntranceClick("home", sandboxMode);
        PremiumSubActivity.start(this, "home");
    }

    private void hideOverseaTitle() {
        Group ovGroup = findViewById(R.id.fenix_oversea_title_layout);
        // setReferencedIds replaces the group's members, so GONE applies to exactly these five
        // title views.
        ovGroup.setReferencedIds(new int[] {R.id.fenix_premium_entrance_bg,
                R.id.fenix_premium_entrance, R.id.fenix_app_title,
                R.id.fenix_premium_vip, R.id.fenix_premium_sale_entrance});
        ovGroup.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Recomputes the tools dot on every resume, so new tools marked elsewhere show up on
        // return.
        updateRecDot();

        // Show guide dialog
        GuideDialogHelper.GuideDialogs.showGuideDialog(new GuideDialogHelper.GuideDialogs.GuideStatusProvider() {
            @Override
            public boolean shouldShowRateGuide() {
                // Passes 252 to RateManager when a share result triggered the flag and 254
                // otherwise; the flag is cleared first, so one share affects only one check.
                int tag = 254;
                if (shareRateTriggered) {
                    tag = 252;
                }
                shareRateTriggered = false;
                return RateManager.tryShowRateDialog(HomeActivity.this, tag);
            }

            @Override
            public boolean shouldShowYoutubeSubGuide() {
                return false;
            }
        });
        // When premium features are on, reports a page show if the base onShow() returns true,
        // otherwise calls onHide() unless setupInProgress is set.
        if (PremiumGate.isPremiumFeatureEnabled()) {
            if (onShow()) {
                reportPageShow();
            } else if (!setupInProgress) {
                onHide();
            }
        }
    }

    private void updateRecDot() {
        int visible = ToolsNewMarkPrefs.getInstance(this).hasNewTools() ? View.VISIBLE : View.INVISIBLE;
        toolsRedDot.setVisibility(visible);
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    @Override
    public String getAffinity() {
        return "subscription";
    }

    public boolean shouldShowQuitDialog() {
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * With the flags set in start, an existing instance receives the new tab here instead of a new
     * activity being created.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleNewIntent(intent);
    }

    /**
     * Launches or reuses the home screen on a given tab. CLEAR_TOP with SINGLE_TOP routes a
     * running instance through onNewIntent, and NEW_TASK allows starting from a non-activity
     * context.
     */
    public static void start(Context context, String tab) {
        Intent intent = new Intent(context, HomeActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("key_tab", tab);
        // On devices DeviceInfo flags, the intent is started directly; elsewhere it is sent as a
        // PendingIntent with request code 2. Failures in either path are only printed.
        if (DeviceInfo.isVivo()) {
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                PendingIntent.getActivity(
                        context,
                        2,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT
                ).send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onBackPressed() {

        // Back leaves local-video batch mode first and only exits the activity when no batch
        // selection is active.
        if (currentPage instanceof LocalVideosFragment) {
            LocalVideosFragment localVideosFragment = (LocalVideosFragment) currentPage;
            if (localVideosFragment.isBatchMode()) {
                localVideosFragment.exitBatchMode();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before teardown so no broadcast reaches views that are
        // being destroyed.
        BroadcastHelper.getInstance(this).unregisterReceiver(receiver);

        // Runs on each destroy of this activity through the application context.
        MediaFileUtils.deleteExpiredVideos(getApplicationContext());

        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(pagerAdapter);
        }

        if (recorderButton != null) {
            recorderButton.releaseRecorder();
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are forwarded, to every fragment the support FragmentManager
        // holds.
        if (resultCode == Activity.RESULT_OK) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            for (Fragment page : fragmentManager.getFragments()) {
                page.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Skips the broadcast once the guide has been shown; the receiver then calls
     * showRecBtnGuidance, which checks the same flag again.
     */
    public static void requestRecButtonGuidance(Context context) {
        boolean recEntryGuidenceGone = AppSettings.getInstance(context).isRecButtonGuideShown();
        if (recEntryGuidenceGone) {
            return;
        }

        Intent intent = new Intent("com.briroro.rec.homepage.recbtn.guidance");
        BroadcastHelper.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Serves the fixed fragment list to the pager and also listens to page changes; it is added as
     * a listener in initViews and removed in onDestroy.
     */
    class HomePagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        private List<? extends Fragment> pages;

        public HomePagerAdapter(FragmentManager fragmentManagerBase, List<? extends Fragment> pages) {
            super(fragmentManagerBase);
            this.pages = pages;
        }

        @Override
        public Fragment getItem(int i) {
            return pages.get(i);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup viewGroup, int position, Object value) {
            // Records the page before delegating, so currentPage always matches the primary item.
            currentPage = (Fragment) value;
            super.setPrimaryItem(viewGroup, position, value);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Every page change broadcasts a show request for the record button on the local
            // videos page and a hide request elsewhere; the receiver applies the setting and batch
            // mode checks.
            if (position == onSuccess("localVideos")) {
                Intent homePageRec = new Intent("com.briroro.rec.homepage.rec");
                homePageRec.putExtra("rec_visible", true);
                BroadcastHelper.getInstance(HomeActivity.this).sendBroadcast(homePageRec);
            } else {
                Intent homePageRec = new Intent("com.briroro.rec.homepage.rec");
                homePageRec.putExtra("rec_visible", false);
                BroadcastHelper.getInstance(HomeActivity.this).sendBroadcast(homePageRec);
            }

            // Opening the tools tab hides its dot and clears the new-tools mark, so updateRecDot
            // keeps it hidden on later resumes.
            if (position == onSuccess("tools")) {
                toolsRedDot.setVisibility(View.INVISIBLE);
                ToolsNewMarkPrefs.getInstance(HomeActivity.this).dismissNewTools();
            }
        }
    }
}
