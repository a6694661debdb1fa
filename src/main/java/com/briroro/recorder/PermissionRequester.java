/*
 * Drives the app's launch sequence as a first-in, first-out queue of Runnable steps held in
 * pendingSteps. buildSteps fills the queue once at construction, and on later launches
 * addFloatWindowOrHomeSteps extends it while the flow is running. Each step does one of three
 * things: it calls nextStep to pull and run the following step, it calls host.finish to end the
 * flow, or it hands control to a dialog or activity whose callback later does one of those. Steps
 * run one at a time because only the current step advances the queue. The billing step is the
 * exception: it starts an asynchronous chain of setup, purchase and SKU queries that shares the
 * billingHelper field and keeps running on UI and background threads while later steps proceed.
 */
package com.briroro.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.components.activities.HomeActivity;
import com.briroro.recorder.components.activities.RequestNotiAccessPermissionActivity;
import com.briroro.recorder.components.activities.RequestNotificationPermissionActivity;
import com.briroro.recorder.components.activities.RequestPermissionFailureActivity;
import com.briroro.recorder.components.activities.WhatIsNewActivity;
import com.briroro.recorder.components.activities.WindowPermissionActivity;
import com.briroro.recorder.components.activities.WindowPermissionAppLaunchGuideActivity;
import com.briroro.recorder.components.services.FenixNotificationListenerService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs the app launch flow as a queue of steps; each step calls {@link #nextStep()} when done.
 */
public class PermissionRequester {

    /**
     * Supplies the Activity that every step uses as its context, and the finish call that ends the
     * flow. buildSteps reads it, so it must already return an activity when the constructor runs.
     */
    private ActivityHost host;

    /**
     * Callbacks the flow needs from its owner: the current Activity and a way to end the flow.
     */
    public interface ActivityHost {
        Activity getActivity();
        void finish();
    }

    /**
     * Steps still to run. nextStep removes them from the front, while buildSteps and
     * addFloatWindowOrHomeSteps append to the back. When the queue is empty, nextStep finishes the
     * host.
     */
    private LinkedList<Runnable> pendingSteps = new LinkedList<>();
    /**
     * Counts calls to nextStep and is used only in log lines. It is incremented before the step
     * runs, so the first step logs index 1.
     */
    private int stepIndex = 0;

    /**
     * Billing client created by setupBilling and shared by the asynchronous billing callbacks.
     * disposeBilling sets it back to null, and later callbacks check for null before using it.
     */
    private BillingCodes billingHelper;
    /**
     * Set when the user denies the float window guide; addFloatWindowOrHomeSteps then skips
     * opening the float window.
     */
    private boolean floatWindowDenied;

    /**
     * Only queues steps; nothing runs until nextStep is first called.
     */
    public PermissionRequester(ActivityHost host) {
        this.host = host;
        buildSteps();
    }

    /**
     * Common steps come first, then one of three tails. For example, a first launch with premium
     * enabled and no recording active queues eight steps: device check, consent, update, billing,
     * float window guide, first launch, storage and enterHome.
     */
    private void buildSteps() {
        pendingSteps.add(this::checkDeviceSupport);
        pendingSteps.add(this::checkPrivacyConsent);
        pendingSteps.add(this::checkUpdate);
        // Billing setup is queued only when premium features are enabled, and it always precedes
        // the branch below.
        if (PremiumGate.isPremiumFeatureEnabled()) {
            pendingSteps.add(this::setupBilling);
        }
        // When any of the three recording flags is set, the flow goes straight to enterHome after
        // the common steps and skips every permission prompt.
        if (isBillingEnabled()) {
            pendingSteps.add(this::enterHome);
        } else {
            pendingSteps.add(this::checkFloatWindowPermissionAndShowGuide);
            // On a first launch only the version is recorded and storage requested before
            // enterHome; the float window and notification steps are not queued on this path.
            if (AppSettings.getInstance(host.getActivity()).isFirstLaunch()) {
                pendingSteps.add(this::checkFirstAppLaunch);

                pendingSteps.add(this::requestStoragePermissionWhenPossible);
                pendingSteps.add(this::enterHome);
            } else {
                // Later launches defer the rest of the queue to addFloatWindowOrHomeSteps, which
                // runs after the float window guide and can therefore see whether
                // floatWindowDenied was set.
                pendingSteps.add(this::showWhatsNewWhenPossible);
                pendingSteps.add(this::requestStoragePermissionWhenPossible);
                pendingSteps.add(this::addFloatWindowOrHomeSteps);
            }
        }
    }

    /**
     * Appends the tail of the flow at run time, based on whether the float window permission is
     * held, was not denied by the guide, and the window is not already showing.
     */
    private void addFloatWindowOrHomeSteps() {
        Logger.log("AppLaunchFlow", "step:" + stepIndex + " dynamicAddStepByFloatWindowPermissionOrShown");
        boolean isOwnFloatingWindowPermission = FloatPermissionManager.getInstance().hasPermission(host.getActivity());
        Logger.log("AppLaunchFlow", "isOwnFloatingWindowPermission:" + isOwnFloatingWindowPermission);
        Logger.log("AppLaunchFlow", "FloatingWindowManager.isShow:" + FloatingWindowManager.isShowing());
        // The float window branch queues four steps and no enterHome. After
        // checkReadNotificationPermission advances, the queue is empty and nextStep finishes the
        // host instead of opening home.
        if (isOwnFloatingWindowPermission && !floatWindowDenied && !FloatingWindowManager.isShowing()) {
            Logger.log("AppLaunchFlow", "-> show float window");
            pendingSteps.add(this::openFloatWindow);
            pendingSteps.add(this::checkNotificationPermission);
            pendingSteps.add(this::launchAppModules);
            pendingSteps.add(this::checkReadNotificationPermission);
        } else {
            // Otherwise five steps are queued, ending in enterHome, which opens the home screen.
            Logger.log("AppLaunchFlow", "-> enter home");
            pendingSteps.add(this::checkNotificationPermission);
            pendingSteps.add(this::launchAppModules);
            pendingSteps.add(this::checkReadNotificationPermission);
            pendingSteps.add(this::showSplashOrEnterHome);
            pendingSteps.add(this::enterHome);
        }
        // This step was already removed from the queue, so calling nextStep here starts the first
        // of the steps just appended.
        nextStep();
    }

    /**
     * Advances the flow by one step. Each step, and each callback that continues the flow, should
     * call this at most once, because an extra call would start the following step early.
     */
    public void nextStep() {
        stepIndex++;
        Runnable runnable = pendingSteps.pollFirst();
        if (runnable != null) {
            runnable.run();
        } else {
            host.finish();
        }
    }

    /**
     * Ends the flow without a message below API 21 and shows an unsupported dialog for one
     * specific API 22 device, matched by product, model and manufacturer. Every other device
     * continues.
     */
    private void checkDeviceSupport() {
        Logger.log("AppLaunchFlow", "Step:" + stepIndex + " checkSupport");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            host.finish();
            return;
        }
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Any exception thrown by these property checks is reported, and control falls through
            // to nextStep, so the device is treated as supported.
            try {
                if (TextUtils.equals(Build.PRODUCT, "hwSCL-Q") && Build.MODEL.contains("Y6")
                        && Build.MANUFACTURER.equalsIgnoreCase("Huawei")) {
                    showUnsupportedDialog(host.getActivity());
                    // Returning without calling nextStep leaves the flow waiting on the dialog,
                    // whose dismissal finishes the host.
                    return;
                }
            } catch (Exception e) {
                AnalyticsReporter.reportCrash(e);
            }
        }
        nextStep();
    }

    /**
     * Builds a warning dialog from an inflated layout with its title hidden. The OK button
     * dismisses the dialog, cancelling also dismisses it, and the dismiss listener finishes the
     * host, so no path out of this dialog continues the flow.
     */
    private void showUnsupportedDialog(Context context) {
        View view = LayoutInflater.from(context)
                .inflate(R.layout.fenix_emoji_dialog_layout, null);
        ((ImageView) view.findViewById(R.id.emoji_icon)).setImageResource(
                R.drawable.fenix_system_lacked_dialog_warn);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.emoji_message)).setText(
                R.string.fenix_unable_to_obtain_permission_prompt);
        new CustomDialog.CustomDialogBuilder(context)
                .setCancelable(true)
                .setView(view)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        host.finish();
                    }
                })
                .setPositiveButton(R.string.fenix_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Continues at once if consent is already stored. Otherwise it shows the consent dialog built
     * on a bundled policy page and waits for its result.
     */
    private void checkPrivacyConsent() {
        Logger.log("AppLaunchFlow", "Step:" + stepIndex + " checkEuPrivacy");
        Activity activity = host.getActivity();
        if (ConsentHelper.hasUapConsent(activity)) {
            nextStep();
        } else {
            ConsentHelper.newConsentBuilder(activity)
                    .setCancelable(true)
                    .setContentUrl("file:///android_asset/privacy-policy.html")
                    .setLayout(R.layout.fenix_gdpr_activity_consent_custom)
                    .show(result -> {
                        onPrivacyConsentResult(result);
                    });
        }
    }

    /**
     * Declining consent ends the flow; accepting continues with the next step.
     */
    private void onPrivacyConsentResult(boolean result) {
        if (result) {
            nextStep();
        } else {
            host.finish();
        }
    }

    /**
     * Waits for the checker's asynchronous init before deciding, so the flow stays paused until
     * that callback runs handleUpdateCheck.
     */
    private void checkUpdate() {
        Logger.log("AppLaunchFlow", "Step:" + stepIndex + " checkUpdate");
        final Context context = host.getActivity();
        PermissionChecker checker = PermissionChecker.getInstance(context);
        checker.init(() -> {
            handleUpdateCheck(checker, context);
        });
    }

    /**
     * When an update is needed, confirming the update dialog ends the flow, and so does cancelling
     * it with cancel set to true; only a cancel with false continues. If no update is needed, the
     * flow continues directly.
     */
    private void handleUpdateCheck(PermissionChecker checker, Context context) {
        if (checker.needUpdate(context, 0)) {
            checker.showUpdateDialog(context, new PermissionChecker.PermissionCheckCallback() {

                @Override
                public void onConfirm(boolean notAny) {
                    host.finish();
                }

                @Override
                public void onCancel(boolean cancel) {
                    if (cancel) {
                        PermissionRequester.this.host.finish();
                    } else {
                        nextStep();
                    }
                }
            });
        } else {
            nextStep();
        }
    }

    /**
     * Creates the billing client, starts setup and calls nextStep without waiting. The purchase
     * and SKU queries below therefore finish in the background while the rest of the flow runs.
     */
    private void setupBilling() {
        Logger.log("AppLaunchFlow", "Step:" + stepIndex + " checkPremiumSubscription");

        final Context context = host.getActivity().getApplicationContext();

        billingHelper = new BillingCodes(context, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        // Debug logging is turned on only when BuildFlags.DISABLED is true.
        if (BuildFlags.DISABLED) {
            billingHelper.enableDebugLogging(true);
        }
        Logger.log("AppLaunchFlow", "Starting setup.");
        BillingLogger.logIabSetup();
        // The setup result arrives on a callback thread and is moved to the UI thread in
        // onBillingSetupStarted.
        billingHelper.startSetup((setupResult) -> {
            onBillingSetupStarted(context, setupResult);
        });
        nextStep();
    }

    private void onBillingSetupStarted(final Context context, BillingResult result) {
        ThreadUtils.runOnUiThread(() -> {
            onBillingSetupFinished(result, context);
        });
    }

    /**
     * On success with a live client, purchases are restored, and if that call throws, the SKU list
     * query still runs. A failed result turns premium features off and releases the client. Any
     * other outcome, such as success after the client was cleared, logs a null-client failure and
     * does the same.
     */
    private void onBillingSetupFinished(BillingResult result, final Context context) {
        Logger.log("AppLaunchFlow", "Setup finished.");
        if (result.isSuccess() && billingHelper != null) {
            try {
                billingHelper.queryPurchases(host.getActivity(),
                        (purchaseResult, purchases) -> {
                            onPurchasesRestored(context, purchaseResult, purchases);
                        });
            } catch (BillingCodes.BillingException e) {
                e.printStackTrace();
                queryInventory(context);
            }
        } else if (result.isFailure()) {
            // The response code is turned into text that forms part of the analytics event name.
            BillingLogger.logIabSetupFail("iab_setup_fail_" + BillingCodes.describeResponse(result.getResponse()));
            Logger.log("AppLaunchFlow", "Setup fail. DISPOSE");
            PremiumCommonUtils.closePremiumFeatures(context);
            disposeBilling();
        } else {
            BillingLogger.logIabSetupFail("iab_setup_fail_helper_is_null");
            Logger.log("AppLaunchFlow", "Setup fail. DISPOSE");
            PremiumCommonUtils.closePremiumFeatures(context);
            disposeBilling();
        }
    }

    /**
     * Owned SKUs are stored only when a list came back, but the SKU list query runs either way.
     */
    private void onPurchasesRestored(final Context context, BillingResult result, final ArrayList list) {
        if (list != null) {
            PremiumRepository.getInstance().addOwnedSkus(list);
        }
        queryInventory(context);
    }

    /**
     * Requests the prioritized SKU list asynchronously. The countdown is cancelled right after the
     * request is issued, not when the list arrives.
     */
    private void queryInventory(final Context context) {
        PremiumRepository.getInstance().querySkuList(context, (list) -> {
            onInventoryQueried(context, list);
        });
        PremiumRepository.getInstance().cancelCountdown();
    }

    private void onInventoryQueried(final Context context, List list) {
        BillingLogger.logRequestSubPrice();
        this.querySkuDetails(context, list);
    }

    /**
     * Flattens each PrioritySku into its original id plus its discount id when one is present. For
     * example, A with discount A2 and B with none give [A, A2, B], and a null or empty list gives
     * an empty query. A cleared client turns premium off, while a query that throws only releases
     * the client and leaves premium features as they are.
     */
    private void querySkuDetails(final Context context, List<PrioritySku> list) {
        try {
            ArrayList<String> subSkus = new ArrayList<>();
            if (list != null && !list.isEmpty()) {
                for (PrioritySku sku : list) {
                    subSkus.add(sku.getOriginalId());
                    if (!TextUtils.isEmpty(sku.getDiscountId())) {
                        subSkus.add(sku.getDiscountId());
                    }
                }
            }
            if (billingHelper == null) {
                BillingLogger.logRequestGpConfigFail("querySkuDetails_fail_DISPOSE");
                Logger.log("AppLaunchFlow", "querySkuDetails fail. DISPOSE");
                PremiumCommonUtils.closePremiumFeatures(context);
                disposeBilling();
                return;
            }
            billingHelper.queryInventory(true, null, subSkus,
                    (queryResult, inventory) -> {
                        onSkuDetailsQueried(context, list, queryResult, inventory);
                    });
        } catch (BillingCodes.BillingException e) {
            BillingLogger.logRequestGpConfigFail(e.getMessage());
            Logger.log("AppLaunchFlow", "Error querying inventory. Another async operation in progress.DISPOSE");
            disposeBilling();
        } catch (IllegalStateException e) {
            BillingLogger.logRequestGpConfigFail(e.getMessage());
            Logger.log("AppLaunchFlow", e.getMessage());
            disposeBilling();
        }
    }

    private void onSkuDetailsQueried(final Context context, List list, BillingResult result, SkuCache inventory) {
        Logger.log("AppLaunchFlow", "Query inventory finished.");
        // Inventory processing moves to a background thread here.
        ThreadUtils.runInBackground(() -> {
            onInventoryResult(result, context, inventory, list);
        });
    }

    /**
     * Runs on a background thread. A failed query turns premium off. A successful one releases the
     * client first, then turns premium off only if the subscription check on the inventory fails.
     */
    private void onInventoryResult(BillingResult result, final Context context, SkuCache inventory, List list) {
        if (result.isFailure()) {
            BillingLogger.logRequestGpConfigFail("AFTER_" + BillingCodes.describeResponse(result.getResponse()));
            Logger.log("AppLaunchFlow", "queryInventoryAsync fail.DISPOSE");
            PremiumCommonUtils.closePremiumFeatures(context);
            disposeBilling();
            return;
        }
        Logger.log("AppLaunchFlow", "Query inventory was successful. DISPOSE");

        disposeBilling();

        if (!BillingUtils.verifySubscription(inventory, host.getActivity())) {
            PremiumCommonUtils.closePremiumFeatures(context);
        }
        List<SkuDetails> skus = PremiumRepository.getInstance().getSkuDetailsList();

        // The shared SKU list is locked and filled only while it is empty; if another path already
        // filled it, this result is dropped.
        synchronized (skus) {
            if (!skus.isEmpty()) {
                return;
            }
            // Only SKUs whose original id has details are added, each carrying its priority. When
            // the discount id also has details, its price and micros are copied onto the original
            // as the convert price. For example, [A with A2, B] with details for A and A2 only
            // adds a single entry, A, with A2's price.
            for (PrioritySku ps : (List<PrioritySku>) list) {
                if (inventory.hasSkuDetails(ps.getOriginalId())) {
                    SkuDetails sd = inventory.getSkuDetails(ps.getOriginalId());
                    if (!TextUtils.isEmpty(ps.getDiscountId()) && inventory.hasSkuDetails(ps.getDiscountId())) {
                        SkuDetails convert = inventory.getSkuDetails(ps.getDiscountId());
                        sd.setConvertPrice(convert.getPrice());
                        sd.setConvertPriceAmountMicros(convert.getPriceAmountMicros());
                    }
                    sd.setPriority(ps.getPriority());
                    skus.add(sd);
                }
            }
        }
    }

    /**
     * Can be called repeatedly. A null client is skipped, and a RuntimeException from dispose is
     * swallowed, printed only when BuildFlags.DISABLED is true. The field is cleared in either
     * case, so later callbacks see no client.
     */
    private void disposeBilling() {
        if (billingHelper != null) {
            try {
                billingHelper.dispose();
            } catch (RuntimeException e) {
                if (BuildFlags.DISABLED) {
                    e.printStackTrace();
                }
            }
            billingHelper = null;
        }
    }

    /**
     * True while a recording is running, paused or starting. The non-short-circuit | evaluates all
     * three flags but gives the same result as ||.
     */
    private boolean isBillingEnabled() {
        return RecordingState2.isRecording
                | RecordingState2.isPaused
                | RecordingState2.isStarting;
    }

    /**
     * Skips the guide when settings disallow it, when the user opted out, or when the permission
     * is already held. Otherwise it dismisses the float window and launches the guide activity,
     * whose callbacks decide how the flow continues.
     */
    private void checkFloatWindowPermissionAndShowGuide() {
        Logger.log("AppLaunchFlow", "Step:" + stepIndex + " checkFloatWindowPermissionAndShowGuide");
        final Context context = host.getActivity();
        if (!AppSettings.getInstance(context).isFloatWindowPermissionGuideAllowed()) {
            Logger.log("AppLaunchFlow", "is not Allow FW Permission Guide");
            nextStep();
            return;
        }
        if (AppSettings.getInstance(context).isNotAnyMoreShowWindowPermission()) {
            Logger.log("AppLaunchFlow", "isNotAnyMoreShowWindowPermission");
            nextStep();
            return;
        }
        boolean isOwnFloatingWindowPermission = FloatPermissionManager.getInstance().hasPermission(context);
        Logger.log("AppLaunchFlow", "isOwnFloatingWindowPermission:" + isOwnFloatingWindowPermission);
        if (isOwnFloatingWindowPermission) {
            nextStep();
        } else {
            FloatWindowController.dismiss(126);
            WindowPermissionAppLaunchGuideActivity.launch(context, "start", new WindowPermissionActivity.PermissionCallback() {
                @Override
                public void onRequestGrant() {
                    Logger.log("AppLaunchFlow", "float window permission onRequestGrant()");
                    nextStep();
                }

                @Override
                public void onRequestDenied() {
                    Logger.log("AppLaunchFlow", "float window permission onRequestDenied()");
                    // Recorded so that addFloatWindowOrHomeSteps later takes the enter-home
                    // branch. This only matters on non-first launches, where that step is queued.
                    floatWindowDenied = true;
                    nextStep();
                }

                @Override
                public void onRequestEnd() {
                    // Shows a long toast built from a string resource and the app name, then ends
                    // the flow.
                    Logger.log("AppLaunchFlow", "float window permission onRequestEnd()");
                    Context activity = host.getActivity();
                    String msg = activity.getString(
                            R.string.fenix_enable_pop_window_restart_app,
                            activity.getString(com.tencent.bugly.crashreport.R.string.app_name));
                    ToastUtils.showLongToast(msg);
                    host.finish();
                }

                @Override
                public void onRequestError() {
                    // Shows the failure screen, which continues the flow through nextStep, and
                    // disables the guide so later launches skip this step at its first check.
                    Logger.log("AppLaunchFlow", "float window permission onRequestError()");
                    RequestPermissionFailureActivity.start(
                            context, 
                            2, 
                            PermissionRequester.this::nextStep
                    );
                    AppSettings.getInstance(context).setFloatWindowPermissionGuideAllowed(false);
                }

                // Nothing happens when the guide starts; the flow waits for one of the other
                // callbacks.
                @Override
                public void onRequestStart() {
                }
            });
        }
    }

    /**
     * Stores the current version code as the launch version, then continues.
     */
    private void checkFirstAppLaunch() {
        Logger.log("AppLaunchFlow", "Step:" + stepIndex + " firstAppLaunch");
        AppSettings.getInstance(host.getActivity()).setLaunchVersionCode(
                PackageUtils.getVersionCode(host.getActivity()));
        nextStep();
    }

    /**
     * Opens the float window without waiting for it and continues.
     */
    private void openFloatWindow() {
        Logger.log("AppLaunchFlow", "Step:" + stepIndex + " openFloatWindow");
        NotificationGuide.launchFloatWindow(host.getActivity(), true);
        nextStep();
    }

    /**
     * The storage result does not change the flow, because onStoragePermissionResult continues
     * whether or not access was granted.
     */
    private void requestStoragePermissionWhenPossible() {
        Logger.log("AppLaunchFlow", "Step:" + stepIndex + " requestStoragePermissionWhenPossible");
        PermissionHelper.requestPermissions(host.getActivity(),
                granted -> onStoragePermissionResult(granted), "splash", Permissions.PermissionGroups.storage);
    }

    private void onStoragePermissionResult(boolean granted) {
        nextStep();
    }

    /**
     * Skips the request when the check is disabled, when the user opted out, or when FeatureConfig
     * reports enabled. Otherwise, granted and denied both continue, skipped ends the flow, and
     * not-needed first shows the failure screen, which then continues through nextStep.
     */
    private void checkNotificationPermission() {
        Logger.log("AppLaunchFlow", "Step:" + stepIndex + " checkShowNotificationPermission");
        final Activity activity = host.getActivity();
        if (!AppSettings.getInstance(activity).isNotificationPermissionCheckEnabled()) {
            nextStep();
            return;
        }

        if (AppSettings.getInstance(activity).isNotAnyMoreShowNotificationPermission()) {
            nextStep();
            return;
        }
        if (FeatureConfig.getInstance(activity).isEnabled()) {
            nextStep();
            return;
        }
        RequestNotificationPermissionActivity.start(activity, new RequestNotificationPermissionActivity.ResultCallback() {
            @Override
            public void onGranted() {
                nextStep();
            }

            @Override
            public void onDenied() {
                nextStep();
            }

            @Override
            public void onSkipped() {
                host.finish();
            }

            @Override
            public void onNotNeeded() {
                RequestPermissionFailureActivity.start(activity, 1, PermissionRequester.this::nextStep);
            }
        });
    }

    /**
     * Starts the notification and job modules and continues without waiting.
     */
    private void launchAppModules() {
        Logger.log("AppLaunchFlow", "Step:" + stepIndex + " launchAppModules");
        NotificationGuide.launchNotification(host.getActivity());
        NotificationGuide.launchJob(host.getActivity());
        nextStep();
    }

    /**
     * When the screen is shown, it is started for a result and this method does not call nextStep.
     * No callback in this class resumes the flow, so it stays paused until nextStep is called from
     * outside.
     */
    private void showWhatsNewWhenPossible() {
        Logger.log("AppLaunchFlow", "Step:" + stepIndex + " showWhatsNewWhenPossible");
        if (WhatIsNewActivity.shouldShowWhatIsNew(host.getActivity())) {
            WhatIsNewActivity.launchForResult(host.getActivity(), 2346);
        } else {
            nextStep();
        }
    }

    /**
     * Only states 1 and 2 lead to the access screen, with true selecting the low-memory text. A
     * state of 0 continues, and any other positive value ends the flow.
     */
    private void checkReadNotificationPermission() {
        Logger.log("AppLaunchFlow", "Step:" + stepIndex + "checkReadNotificationPermission");
        int result = getNotificationAccessState(host.getActivity());
        if (result > 0) {
            if (result == 1) {
                showNotificationAccessGuide(false);
            } else if (result == 2) {
                showNotificationAccessGuide(true);
            } else {
                host.finish();
            }
        } else {
            nextStep();
        }
    }

    /**
     * Returns 0 when no notification access request is needed, 1 for the plain prompt
     * and 2 for the guide shown on devices with less than 1 GB of memory.
     */
    private int getNotificationAccessState(Context context) {
        // If the guide is disabled or the listener is already enabled, there is nothing to
        // request.
        if (!AppSettings.getInstance(host.getActivity()).isNotificationAccessGuideEnabled()) {
            return 0;
        }

        if (FenixNotificationListenerService.ListenerUtils.isListenerEnabled(context)) {
            return 0;
        }

        // On devices where none of the four brand checks is true, a pending prompt takes
        // precedence. Memory below 1 << 30 bytes (1,073,741,824) then selects the guide, so 768 MB
        // with no pending prompt returns 2 and 2 GB returns 0.
        if (!DeviceInfo.isXiaomi()
                && !DeviceInfo.isHuawei()
                && !DeviceInfo.isMeizu()
                && !DeviceInfo.isOppo()) {
            if (AppSettings.getInstance(host.getActivity()).isNotificationAccessPromptNeeded()) {
                return 1;
            }
            if (DeviceInfo.getTotalMemory() < (1 << 30)) {
                return 2;
            }
            return 0;
        }

        // Devices matching any of the four brand checks get the plain prompt regardless of memory
        // or the pending-prompt setting.
        return 1;
    }

    /**
     * Picks the guide text for low-memory devices and the prompt text otherwise. It clears the
     * show-guide setting before launching the activity, so the setting is cleared whatever the
     * user chooses.
     */
    private void showNotificationAccessGuide(boolean memoryConstraints) {
        final String message;
        if (memoryConstraints) {
            message = host.getActivity().getString(R.string.fenix_guide_open_notification_access);
        } else {
            message = host.getActivity().getString(R.string.fenix_open_notification_access_prompt);
        }
        AppSettings.getInstance(host.getActivity()).setShowNotificationAccessGuide(false);
        RequestNotiAccessPermissionActivity.start(
                host.getActivity(),
                message, 
                memoryConstraints, 
                new RequestNotiAccessPermissionActivity.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        // Granting access ends the flow here instead of continuing, so any steps
                        // still queued are not run from this path.
                        host.finish();
                    }

                    @Override
                    public void onDenied() {
                        // Denial continues with the next queued step.
                        nextStep();
                    }
                });
    }

    /**
     * Only logs and continues; the enterHome step queued after it opens the home screen.
     */
    private void showSplashOrEnterHome() {
        Logger.log("AppLaunchFlow", "Step:" + stepIndex + "showSplashOrEnterHome");
        nextStep();
    }

    /**
     * Opens the home screen and finishes without calling nextStep, which makes it the terminal
     * step; any steps still queued are not run.
     */
    private void enterHome() {
        Logger.log("AppLaunchFlow", "Step:" + stepIndex + "enterHome");
        HomeActivity.start(host.getActivity(), "localVideos");
        host.finish();
    }
}
