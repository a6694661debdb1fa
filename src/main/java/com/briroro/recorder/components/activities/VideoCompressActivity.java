/*
 * Shows a compression screen for one video and ties the compress action to a subscription.
 * onCreate reads the source path and starts the shared VideoCompressor on it. It then passes the
 * compressor's duration, bitrate, resolution and size to a VideoCompressBinder, which fills the
 * thumbnail, the labels and two seek bars and reports choices back through onResolutionChanged and
 * onBitrateChanged. The buy button compresses at once when sandboxMode is true. Otherwise it runs
 * the purchase flow, which needs the products from registerQuitReceiver and the SKU picked in
 * onInventoryLoaded. Each compressor end callback (success, error or cancel) hides the progress
 * overlay and closes the activity.
 */
package com.briroro.recorder.components.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BillingQuitBaseActivity;
import com.briroro.recorder.BillingCodes;
import com.briroro.recorder.BillingLogger;
import com.briroro.recorder.BillingUtils;
import com.briroro.recorder.ClickGuard;
import com.briroro.recorder.CompressAnalytics;
import com.briroro.recorder.Logger;
import com.briroro.recorder.MediaFileUtils;
import com.briroro.recorder.NetworkUtils;
import com.briroro.recorder.PremiumCommonUtils;
import com.briroro.recorder.PremiumConfig;
import com.briroro.recorder.PremiumRepository;
import com.briroro.recorder.PrioritySku;
import com.briroro.recorder.SkuCache;
import com.briroro.recorder.SkuDetails;
import com.briroro.recorder.Size;
import com.briroro.recorder.ThreadUtils;
import com.briroro.recorder.ToastUtils;
import com.briroro.recorder.VideoCompressBinder;
import com.briroro.recorder.VideoCompressUtils;
import com.briroro.recorder.VideoCompressor;
import android.arch.lifecycle.ViewModelProviders;
import com.briroro.recorder.main.videos.compress.ui.SectionSeekBar;
import com.briroro.recorder.main.videos.ui.VideoEditProgressView;
import com.briroro.recorder.module.billing.viewmodel.SubscriptionViewModel;
import com.briroro.recorder.module.media.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener, as the binder's selection listener and as the compressor's
 * callback, so all three write into the fields below on the main flow of this screen.
 */
public class VideoCompressActivity extends BillingQuitBaseActivity implements View.OnClickListener, VideoCompressBinder.CompressSelectionListener, VideoCompressor.CompressCallback {
    private ImageView thumbView;
    private TextView durationView;
    private TextView beforeView;
    private TextView beforeSizeView;
    private TextView afterView;
    private TextView afterSizeView;
    private SectionSeekBar resolutionSeekBar;
    private SectionSeekBar bitrateSeekBar;
    private TextView subscribeButton;
    private VideoEditProgressView progressView;
    /**
     * Created in onCreate; registerQuitReceiver uses it to fetch products, and onInventoryLoaded
     * uses its discount text to pick selectedSku.
     */
    protected SubscriptionViewModel subscriptionViewModel;

    private String sourcePath;
    private String destPath;
    /**
     * Built once in onCreate from the compressor's readings of the source video; it drives the
     * thumbnail, labels and seek bars.
     */
    private VideoCompressBinder compressor;
    /**
     * Last bitrate reported by onBitrateChanged; stays 0 until the binder reports one, and is
     * passed to compressTo on a sandboxMode tap.
     */
    private int selectedBitrate;
    /**
     * Last resolution choice from onResolutionChanged, passed to compressTo together with
     * selectedBitrate.
     */
    private Size selectedOption;
    /**
     * Estimate in megabytes shown in the after label; it stays 0.0 until the first bitrate change.
     */
    private float estimatedSizeMb;
    /**
     * Shared instance from VideoCompressor.getInstance(); set to null only when start rejects the
     * file, and onCreate then finishes.
     */
    private VideoCompressor videoCompressor;
    private TextView subDescriptionView;
    private TextView restoreButton;
    private TextView privacyButton;
    private TextView premiumDescriptionView;
    /**
     * Products from fetchProducts; replaced in onPricesLoaded and walked in onInventoryLoaded to
     * find details by discount ID.
     */
    protected List<PrioritySku> skuList = new ArrayList<>();
    private SkuDetails selectedSku; // The selected sku in activity.
    /**
     * Details of the offered SKUs, taken from the repository cache or filled from the inventory;
     * selectedSku is chosen from this list, and the list also serves as the lock while it is
     * filled.
     */
    private List<SkuDetails> skuDetails3 = new ArrayList<>();

    /**
     * Stays null unless the inventory check sets sandboxMode; startPurchase passes it to
     * launchSubscription as is.
     */
    private ArrayList<String> ownedSkus = null;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the caller be a context that is not an activity; the path
     * travels under the "video_path" extra that readVideoPath reads.
     */
    public static void start(Context context, String path) {
        Intent i = new Intent(context, VideoCompressActivity.class);
        i.putExtra("video_path", path);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Fills both paths; onCreate checks only destPath for null before going on.
     */
    private void readVideoPath(Intent intent) {
        sourcePath = intent.getStringExtra("video_path");
        // The output path is chosen once per launch. onSuccess registers the path the callback
        // passes in.
        destPath = VideoCompressUtils.buildOutputPath();
    }

    /**
     * Finishes early, before any view lookup, when there is no intent, no output path or a source
     * the compressor rejects. The order matters because the params below read from
     * videoCompressor.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tags the billing logs from this screen; startPurchase passes it to logPurchaseClick.
        entrySource = "compress";
        setContentView(R.layout.fenix_video_compress_layout);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        readVideoPath(intent);
        if (destPath == null) {
            ToastUtils.showToast(R.string.fenix_video_compress_invalid_video_info);
            CompressAnalytics.logCannotCompress(new Exception("dest_path_null"));
            finish();
            return;
        }
        // Must run after readVideoPath, since it starts the compressor on sourcePath.
        initCompressManager();
        if (videoCompressor == null) {
            ToastUtils.showToast(R.string.fenix_video_compress_invalid_video_info);
            finish();
            return;
        }
        CompressAnalytics.logShow(false);
        
        // Copies the compressor's readings for the source into the binder's parameters; this is
        // only valid after start has succeeded.
        VideoCompressBinder.CompressParams params = new VideoCompressBinder.CompressParams();
        params.bitrateMbps = videoCompressor.getBitrateMb();
        params.originalResolution = videoCompressor.getOriginalResolution();
        params.durationMs = videoCompressor.getDurationMs();
        params.originalSizeMb = videoCompressor.getOriginalSizeMb();
        params.path = sourcePath;
        compressor = new VideoCompressBinder(params);
        // Registers this activity to receive onResolutionChanged and onBitrateChanged.
        compressor.setListener(this);
        
        thumbView = findViewById(R.id.fenix_video_thumb);
        durationView = findViewById(R.id.fenix_video_duration);
        beforeView = findViewById(R.id.fenix_before);
        beforeSizeView = findViewById(R.id.fenix_before_size);
        afterView = findViewById(R.id.fenix_after);
        afterSizeView = findViewById(R.id.fenix_after_size);
        resolutionSeekBar = findViewById(R.id.fenix_resolution_sb);
        bitrateSeekBar = findViewById(R.id.fenix_bitrate_sb);
        subscribeButton = findViewById(R.id.fenix_sub_buy_btn);
        progressView = findViewById(R.id.compress_progress_view);
        // Cancel on the overlay goes straight to the shared compressor.
        progressView.setOnCancelClickListener(view -> {
            videoCompressor.cancel();
        });
        subDescriptionView = findViewById(R.id.fenix_sub_description);
        privacyButton = findViewById(R.id.fenix_privacy_policy);
        privacyButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);//下划线
        privacyButton.setOnClickListener(this);
        restoreButton = findViewById(R.id.fenix_restore);
        restoreButton.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);//下划线
        restoreButton.setOnClickListener(this);
        premiumDescriptionView = findViewById(R.id.fenix_premium_feature_description);
        // Fills the premium description with the app name string from resources.
        premiumDescriptionView.setText(getString(R.string.fenix_video_compress_desc,
                getString(com.tencent.bugly.crashreport.R.string.app_name)));
        findViewById(R.id.fenix_back).setOnClickListener(v -> {
            onBackPressed();
        });
        ((TextView) findViewById(R.id.fenix_title)).setText(R.string.fenix_video_compress_title);

        // The binder fills the views found above, so these calls must follow the lookups.
        compressor.loadThumbnail(thumbView);
        compressor.showDuration(durationView);
        compressor.showSizeLabels(beforeView, beforeSizeView, afterView);
        compressor.setupResolutionSeek(resolutionSeekBar);
        compressor.setupBitrateSeek(bitrateSeekBar);
        // Uses this activity as the click listener; logSetupEvent binds the button again after it
        // changes the label.
        compressor.bindBuyButton(subscribeButton, this);
        // Runs while selectedSku is still null. If sandboxMode is not already set, this shows the
        // no-trial label and the placeholder price until the inventory arrives.
        logSetupEvent();
        // Must be assigned before registerQuitReceiver or onInventoryLoaded run, since both read
        // it.
        subscriptionViewModel = ViewModelProviders.of(this).get(SubscriptionViewModel.class);
        onHide();
    }

    /**
     * Renders the buy button label and the price description from selectedSku and sandboxMode. It
     * runs again each time either of them changes: after inventory loads, after a failed query and
     * after unregisterQuitReceiver.
     */
    private void logSetupEvent() {
        StringBuilder sb = new StringBuilder();
        sb.append(getString(R.string.fenix_premium_explain_before_trial));
        String subTime = getString(R.string.fenix_price_none);
        String subDay = "0";
        String price = getString(R.string.fenix_price_none);
        boolean unredeemedTrial = true;
        if (selectedSku != null) {
            price = selectedSku.getPrice();
            // subDay stays "0" when no SKU is selected, and a "0" later picks the no-trial texts.
            subDay = String.valueOf(BillingUtils.parseDaysFromPeriod(selectedSku.getFreeTrialPeriod()));
            // A trial counts as unredeemed only if the repository does not already list this
            // product ID as owned.
            unredeemedTrial = !PremiumRepository.getInstance().hasOwnedSku(selectedSku.getProductId());
            // Periods are ISO-8601 duration strings; P1M, P6M and P1Y map to fixed labels.
            if ("P1M".equals(selectedSku.getSubscriptionPeriod())) {
                subTime = getString(R.string.fenix_monthly);
            } else if ("P6M".equals(selectedSku.getSubscriptionPeriod())) {
                subTime = getString(R.string.fenix_six_monthly);
            } else if ("P1Y".equals(selectedSku.getSubscriptionPeriod())) {
                subTime = getString(R.string.fenix_yearly);
            } else {
                // Any other period shows the digits taken from the period string, with the
                // none-text as the fallback argument, followed by the monthly label.
                subTime = BillingUtils.extractDigits(selectedSku.getSubscriptionPeriod(), getString(R.string.fenix_price_none)) + getString(R.string.fenix_monthly);
            }
        }
        // In sandboxMode the button compresses, so it shows the compress label and the price text
        // without a trial.
        if (sandboxMode) {
            subscribeButton.setText(R.string.fenix_common_video_compress);
            sb.append(getString(R.string.fenix_sbuscription_explain_price_no_trial, price, subTime));
        } else {
            // The trial texts need both an unredeemed trial and a day count other than "0". For
            // example, an owned product or a subDay of "0" each picks the no-trial button.
            if (!unredeemedTrial || subDay.equals("0")) {
                subscribeButton.setText(R.string.fenix_video_compress_no_trial_button);
                sb.append(getString(R.string.fenix_sbuscription_explain_price_no_trial, price, subTime));
            } else {
                subscribeButton.setText(R.string.fenix_video_compress_trial_button);
                sb.append(getString(R.string.fenix_subscription_explain_price_with_trial, subDay, price, subTime));
            }
        }
        subDescriptionView.setText(sb.toString());
        compressor.bindBuyButton(subscribeButton, this);
    }

    /**
     * Builds the progress message. An original of 120f prints as "120.0M". The
     * after value is the last estimate from onBitrateChanged, or 0.0 if that never ran.
     */
    private String buildProgressText() {
        String desc = getString(R.string.fenix_video_compressing) + "\n\n"
                + getString(R.string.fenix_video_compress_before)
                + ":" + videoCompressor.getOriginalSizeMb() + "M"
                + "\n\n" + getString(R.string.fenix_video_compress_after) + ":" + estimatedSizeMb + "M";
        return desc;
    }

    /**
     * Leaves videoCompressor null when start throws UnsupportedFileException, and onCreate treats
     * that as invalid input. The callback is set only after start succeeds.
     */
    private void initCompressManager() {
        // Shared instance; onDestroy clears the callback set here.
        videoCompressor = VideoCompressor.getInstance();
        try {
            videoCompressor.start(sourcePath);
            videoCompressor.setCallback(this);
        } catch (ExceptionUtil.UnsupportedFileException e) {
            CompressAnalytics.logCannotCompress(e);
            videoCompressor = null;
        }
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    @Override
    public void onClick(View view) {
        // selectedBitrate and selectedOption hold the last values from the binder. selectedOption
        // stays null until onResolutionChanged has fired.
        if (view == subscribeButton) {
            // When sandboxMode is true the tap compresses with the last selections; otherwise it
            // starts the purchase flow.
            if (sandboxMode) {
                if (videoCompressor != null) {
                    videoCompressor.compressTo(selectedBitrate, selectedOption);
                }
            } else {
                startPurchase();
            }
        }
        // Restore: when onShow() returns true, sets the quit-pending flag so onInventoryLoaded
        // shows the restore result, then reports the page show.
        if (view.getId() == R.id.fenix_restore) {
            BillingLogger.logRestoreClick();
            if (onShow()) {
                setQuitPending(true);
                reportPageShow();
            } else {
                ToastUtils.showLongToast(R.string.fenix_billing_service_error);
            }
        }
        if (view.getId() == R.id.fenix_privacy_policy) {
            // Ignores rapid repeat taps before opening the policy page.
            if (ClickGuard.isFastClick()) {
                return;
            }
            WebViewActivity.openPrivacyPolicy(this);
        }
    }

    /**
     * Checks, in order, the network, onShow(), subscription support, the product list, the SKU
     * details and a selected SKU. It stops at the first failure, passing that step's reason to
     * onOrderFailed; a network failure instead reports and shows a toast.
     */
    private void startPurchase() {
        // Logging defaults used when no SKU is selected yet.
        String trialDays = "0";
        String period = "unknown";
        if (selectedSku != null) {
            trialDays = selectedSku.getFreeTrialPeriod();
            period = selectedSku.getSubscriptionPeriod();
        }
        BillingLogger.logPurchaseClick("billing_guide_page", entrySource, sandboxMode, trialDays, period);
        if (!NetworkUtils.isNetworkAvailable(this)) {
            reportFailure("fenix_network_error");
            ToastUtils.showLongToast(R.string.fenix_network_error);
            return;
        }
        if (!onShow()) {
            Logger.info("VideoCompress", "IabHelper is released");
            // This case and the unsupported-subscription case below report the same code 3.
            onOrderFailed(BillingCodes.describeResponse(3));
            return;
        }
        if (!billingHelper.isSubscriptionSupported()) {
            // Unsupported subscriptions also reset the premium state through
            // unregisterQuitReceiver before failing.
            unregisterQuitReceiver();
            onOrderFailed(BillingCodes.describeResponse(3));
            return;
        }
        if (skuList == null || skuList.size() == 0) {
            onOrderFailed("request_price_fail");
            return;
        }
        if (skuDetails3 == null || skuDetails3.size() == 0) {
            onOrderFailed("query_detail_fail");
            return;
        }
        if (selectedSku == null) {
            onOrderFailed("selectsku_is_null");
            return;
        }
        // Records the chosen details before launching; ownedSkus is null unless the inventory set
        // it.
        setSkuDetails(selectedSku);
        launchSubscription(selectedSku.getProductId(), ownedSkus);
    }

    @Override
    public void onCompressStart() {
        // The text is built at start time, so it shows the estimate from the latest
        // onBitrateChanged.
        progressView.setProgressText(buildProgressText());
        progressView.show();
    }

    /**
     * Each end callback hides the overlay, logs the outcome with the dialog flag false and
     * finishes; only success registers the output file.
     */
    @Override
    public void onSuccess(String path) {
        progressView.hide();
        ToastUtils.showToast(R.string.fenix_video_compress_success_toast);
        MediaFileUtils.registerVideoAsync(this, path, false);
        CompressAnalytics.logSuccess(false);
        finish();
    }

    @Override
    public void onError(Exception e) {
        progressView.hide();
        ToastUtils.showToast(R.string.fenix_video_compress_fail_toast);
        CompressAnalytics.logFail(false, e);
        finish();
    }

    @Override
    public void onCancel() {
        progressView.hide();
        // A cancellation is logged as a failure with a "cancel" exception.
        CompressAnalytics.logFail(false, new Exception("cancel"));
        finish();
    }

    @Override
    public void onProgress(int percent) {
        progressView.setProgress(percent);
    }

    /**
     * Clears the compressor's callback before the base teardown; the null check covers the case
     * where start rejected the file.
     */
    @Override
    public void onDestroy() {
        if (videoCompressor != null) {
            videoCompressor.setCallback(null);
        }
        super.onDestroy();
    }

    /**
     * Checks billing again on every resume: reports the page when onShow() is true, and otherwise
     * calls onHide() unless setup is still in progress.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (onShow()) {
            reportPageShow();
        } else if (!setupInProgress) {
            onHide();
        }
    }

    /**
     * Here this fetches the product list. It warns when offline but still queries, shows the
     * loading state, and handles the result in onPricesLoaded.
     */
    @Override
    public void registerQuitReceiver() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.showLongToast(R.string.fenix_network_error);
        }
        setLoading(true, "query_server_for_skuid");
        // Observed with this activity as the lifecycle owner.
        subscriptionViewModel.fetchProducts(this).observe(this, this::onPricesLoaded);
    }

    /**
     * Stores the products, then re-queries details when the repository cache is empty; with cached
     * details it only reports the page show. A null or empty list shows a toast only when online,
     * since registerQuitReceiver already warned about being offline.
     */
    private void onPricesLoaded(List list) {
        setLoading(false, "");
        if (list != null && !list.isEmpty()) {
            skuList = list;
            skuDetails3 = PremiumRepository.getInstance().getSkuDetailsList();
            if (skuDetails3.isEmpty()) {
                Logger.info("VideoCompress", "subdetail is empty, Re-query");
                // Each product adds its discount ID and, when not empty, its original ID; two
                // products that both have an original ID give four IDs.
                ArrayList<String> skuList = new ArrayList<>();
                for (PrioritySku prioritySku : (List<PrioritySku>) list) {
                    skuList.add(prioritySku.getDiscountId());
                    if (!TextUtils.isEmpty(prioritySku.getOriginalId())) {
                        skuList.add(prioritySku.getOriginalId());
                    }
                }
                queryInventoryDetails(skuList);
            } else {
                Logger.info("VideoCompress", "subdetail is not empty, query owned only");
                reportPageShow();
            }
        } else {
            if (NetworkUtils.isNetworkAvailable(this)) {
                ToastUtils.showLongToast(R.string.fenix_sku_price_query_fail);
            }
            reportPageShow();
        }
    }

    /**
     * Response code 0 means success. sandboxMode is decided on the main thread, and the remaining
     * work is posted back to the main thread.
     */
    @Override
    public void onInventoryLoaded(final int responseCode, final SkuCache inventory) {
        Logger.info("VideoCompress", "Query inventory finished. response:" + responseCode);
        if (responseCode == 0) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    Logger.info("VideoCompress", "Query inventory was successful.");
                    // sandboxMode is decided from the inventory here, and every step below reads
                    // it.
                    sandboxMode = BillingUtils.verifySubscription(inventory, VideoCompressActivity.this);
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            updateRestoreVisibility();
                            if (sandboxMode) {
                                // Owned SKUs are kept only in sandboxMode.
                                ownedSkus = BillingUtils.getSubscribedSkus(inventory);
                            }
                            // Only the restore tap sets quit-pending, so only a restore shows
                            // these toasts; the flag is cleared first so the result shows once.
                            if (getQuitPending()) {
                                setQuitPending(false);
                                if (sandboxMode) {
                                    ToastUtils.showToast(R.string.fenix_premium_restore_success);
                                    BillingLogger.logRestoreSuccess();
                                } else {
                                    ToastUtils.showToast(getResources().getString(R.string.fenix_premium_restore_failed) + "\n"
                                            + getResources().getString(R.string.fenix_no_sub_plan));
                                    // Newlines and spaces become underscores in the logged reason.
                                    BillingLogger.logRestoreFail(getResources().getString(R.string.fenix_no_sub_plan).replaceAll("[\\n ]",
                                            "_"));
                                }
                            }
                            // Fills the list only while it is empty, in skuList order, and skips
                            // products whose discount ID has no details in the inventory.
                            synchronized (skuDetails3) {
                                if (skuDetails3.isEmpty()) {
                                    Logger.info("VideoCompress", "subdetail is empty, fill from inventory");
                                    for (PrioritySku prioritySku : skuList) {
                                        if (inventory.hasSkuDetails(prioritySku.getDiscountId())) {
                                            // Details are looked up by the discount ID.
                                            skuDetails3.add(inventory.getSkuDetails(prioritySku.getDiscountId()));
                                        }
                                    }
                                } else {
                                    Logger.info("VideoCompress", "subdetail is not empty, use cached details");
                                }
                            }

                            // The last detail whose product ID equals the view model's discount
                            // text wins.
                            for (SkuDetails detail : skuDetails3) {
                                if (TextUtils.equals(subscriptionViewModel.getDiscountText(), detail.getProductId())) {
                                    selectedSku = detail;
                                }
                            }
                            // Fall back to the last SKU when none matches the view model's selection
                            if (selectedSku == null && !skuDetails3.isEmpty()) {
                                selectedSku = skuDetails3.get(skuDetails3.size() - 1);
                            }
                            // Renders the button and price text again now that selectedSku and
                            // sandboxMode are known.
                            logSetupEvent();
                            updateRestoreVisibility();
                        }
                    });
                }
            });
        } else {
            // On failure, a pending restore gets a restore-failed toast, with the billing-service
            // text added for codes 2 and 3; without a pending restore, the general billing error
            // toast shows.
            if (getQuitPending()) {
                setQuitPending(false);
                if (responseCode == 3 || responseCode == 2) {
                    ToastUtils.showToast(getResources().getString(R.string.fenix_premium_restore_failed) + "\n" + getResources().getString(R.string.fenix_billing_service_error));
                } else {
                    ToastUtils.showToast(getResources().getString(R.string.fenix_premium_restore_failed));
                }
            } else {
                ToastUtils.showLongToast(R.string.fenix_billing_service_error);
            }
            Logger.error("VideoCompress", "Failed to query inventory: " + responseCode);
            // Renders the texts with whatever selectedSku and sandboxMode already hold.
            logSetupEvent();
            updateRestoreVisibility();
        }
    }

    /**
     * Resets to the unsubscribed state: clears sandboxMode, the stored subscription flag and the
     * premium features, then refreshes the button text and restore visibility.
     */
    @Override
    public void unregisterQuitReceiver() {
        sandboxMode = false;
        PremiumConfig.getInstance(this).setSubscribed(false);
        PremiumCommonUtils.closePremiumFeatures(this);
        logSetupEvent();
        updateRestoreVisibility();
    }

    private void updateRestoreVisibility() {
        // 已订阅, 不显示
        restoreButton.setVisibility(sandboxMode ? View.GONE : View.VISIBLE);
    }

    /**
     * Keeps the option in all cases, but for sizes of 1 MB or less it skips estimating. For
     * example, mb 0.8 returns early, while mb 5 moves the bitrate bar to the estimate for that
     * resolution.
     */
    @Override
    public void onResolutionChanged(float mb, Size option) {
        selectedOption = option;
        if (mb <= 1f) {
            return;
        }
        float estimatedSize = videoCompressor.estimateSizeMb(option);
        this.bitrateSeekBar.setProgress(estimatedSize);
    }

    /**
     * The estimate is capped at the original size, so an estimate of 150 against an original of
     * 120 shows "120.0M". buildProgressText reuses this value.
     */
    @Override
    public void onBitrateChanged(int bitrate) {
        this.selectedBitrate = bitrate;
        estimatedSizeMb = videoCompressor.estimateSizeMb(bitrate);
        if (estimatedSizeMb > videoCompressor.getOriginalSizeMb()) {
            estimatedSizeMb = videoCompressor.getOriginalSizeMb();
        }
        // Float concatenation prints at least one decimal, so 45f shows "45.0M".
        afterSizeView.setText(estimatedSizeMb + "M");
    }

    @Override
    public String getAffinity() {
        return "subscription";
    }
}
