/*
 * Shows a discounted subscription offer: a carousel of rounded banner images, the sale price
 * beside the struck-through regular price, and a countdown until the offer ends. The sale and
 * regular product ids come from SubscriptionViewModel, either read directly in
 * registerQuitReceiver or delivered later to onSaleInfoLoaded; both paths call
 * queryInventoryDetails. onInventoryLoaded then stores the matching SkuDetails in planProduct and
 * originalProduct and refreshes the price texts. A null, zero or negative remaining time ends the
 * page, and the restore link reuses onInventoryLoaded with the quit-pending flag set so that it
 * reports a restore result.
 */
package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.ScaleTransformer;
import com.briroro.recorder.ItemViewFactory;
import com.briroro.recorder.BillingQuitBaseActivity;
import com.briroro.recorder.BillingLogger;
import com.briroro.recorder.BillingUtils;
import com.briroro.recorder.ClickGuard;
import com.briroro.recorder.DeviceInfo;
import com.briroro.recorder.Logger;
import com.briroro.recorder.NetworkUtils;
import com.briroro.recorder.PremiumConfig;
import com.briroro.recorder.SkuCache;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import com.briroro.recorder.Discount;
import com.briroro.recorder.ActivityHelper;
import com.briroro.recorder.PremiumCommonUtils;
import com.briroro.recorder.SkuDetails;
import com.briroro.recorder.TimeFormatUtil;
import com.briroro.recorder.ToastUtils;
import android.arch.lifecycle.ViewModelProviders;
import com.briroro.recorder.module.billing.viewmodel.SubscriptionViewModel;
import com.briroro.recorder.module.subscription.banner.Banner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 促销价格订阅页面
 */
public class PremiumSubSaleActivity extends BillingQuitBaseActivity
        implements View.OnClickListener{

    /**
     * 启动活动
     */
    public static void start(Context context, String from) {
        // A context that is not an Activity has no task to launch into, so FLAG_ACTIVITY_NEW_TASK
        // is added; the "from" extra is read back in onCreate as entrySource for logging.
        Intent intent = new Intent(context, PremiumSubSaleActivity.class);
        intent.putExtra("from", from);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Details of the discounted product, keyed by saleInfo.getDiscountId() in onInventoryLoaded;
     * it stays null until a successful query, and the subscribe click refuses to purchase while it
     * is null.
     */
    private SkuDetails planProduct;
    /**
     * Details of the regular-price product, keyed by saleInfo.getDiscountName(); only its price is
     * used, shown struck through.
     */
    private SkuDetails originalProduct;
    private Banner banner;
    private TextView restoreTv;
    private TextView subscribeBtn;
    private TextView explainTv;
    private TextView privacyTv;
    private TextView priceTv;
    private TextView originalPriceTv;
    private TextView countDownTimeTv;
    private SubscriptionViewModel subscriptionViewModel;
    /**
     * Holds the two product ids: getDiscountId is the sale product and getDiscountName the regular
     * one; it is replaced by whatever the status LiveData delivers, null included.
     */
    private Discount saleInfo;

    private final Integer[] bannerResIds = {
            R.drawable.fenix_premium_sub_banner1,
            R.drawable.fenix_premium_sub_banner2,
            R.drawable.fenix_premium_sub_banner3,
            R.drawable.fenix_premium_sub_banner4,
            R.drawable.fenix_premium_sub_banner5
    };

    /**
     * Set only when verifySubscription reports a subscription, and passed to launchSubscription;
     * otherwise it stays null.
     */
    private ArrayList<String> ownedSkus = null;

    /**
     * Builds each banner page by decoding the resource id from bannerResIds into a bitmap and
     * wrapping it in a drawable with 10dp rounded corners.
     */
    private ItemViewFactory<Integer, ImageView> bannerImageLoader = new ItemViewFactory<Integer, ImageView>() {
        @Override
        public void bind(Context context, Integer data, ImageView banner) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), data);
            RoundedBitmapDrawable bitmapDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
            bitmapDrawable.setCornerRadius(DeviceInfo.dpToPx(context, 10.0F));
            bitmapDrawable.setAntiAlias(true);
            banner.setImageDrawable(bitmapDrawable);
        }

        public ImageView createImageView(Context context) {
            return new ImageView(context);
        }

        @Override
        public ImageView create(Context context) {
            return createImageView(context);
        }
    };



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: initViews must run before isPremiumScreen, which reads restoreTv, and
        // before the countdown observer, which writes countDownTimeTv.
        ActivityHelper.setupWindow(this);
        ActivityHelper.setupStatusBar(this);

        setContentView(R.layout.fenix_premium_sub_sale_activity);
        setBackEnabled(false);
        initViews();
        // ViewModelProviders.of(this) scopes the view model to this activity, so the same instance
        // and its countdown LiveData survive configuration changes.
        onCancel();
        onHide();
        isPremiumScreen();

        PremiumConfig.getInstance(this).setSsphsShown();
        // entrySource is null when the page is started without the start helper; it is passed as
        // is to the page-show and purchase logs.
        entrySource = getIntent().getStringExtra("from");
        BillingLogger.logPageShow("billing_sale_page", entrySource, entryPoint);
    }


    private void initViews() {

        banner = findViewById(R.id.fenix_sub_sale_banner);
        banner.setItemViewFactory(bannerImageLoader);
        banner.setPageTransformer(new ScaleTransformer());
        // Arrays.asList returns a fixed-size view, so the ids are copied into the ArrayList that
        // setImages takes.
        ArrayList<Integer> imageList = new ArrayList<>(Arrays.asList(bannerResIds));
        banner.setImages(imageList);
        restoreTv = findViewById(R.id.fenix_sale_restore_tv);
        // setFlags replaces every paint flag, so anti-aliasing has to be set again next to the
        // underline.
        restoreTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

        subscribeBtn = findViewById(R.id.fenix_sale_subscribe_btn);
        subscribeBtn.setOnClickListener(this);

        explainTv = findViewById(R.id.fenix_sale_explain_tv);
        privacyTv = findViewById(R.id.fenix_sale_privacy_tv);
        privacyTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);//下划线
        priceTv = findViewById(R.id.fenix_sale_price_tv);
        priceTv.getPaint().setFakeBoldText(true);
        originalPriceTv = findViewById(R.id.fenix_sale_original_price_tv);
        originalPriceTv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);//中划线
        countDownTimeTv = findViewById(R.id.fenix_sale_count_down_time_tv);

        findViewById(R.id.fenix_sale_restore_tv).setOnClickListener(this);
        findViewById(R.id.fenix_sale_privacy_tv).setOnClickListener(this);
        findViewById(R.id.fenix_close_iv).setOnClickListener(this);
        findViewById(R.id.fenix_sale_view_more_tv).setOnClickListener(this);


        // Placeholder shown until onInventoryLoaded has real prices; the same text fills both
        // format arguments, the price and the period.
        String invalid = getString(R.string.fenix_price_none);
        priceTv.setText(getString(R.string.fenix_content_by_unit, invalid, invalid));
        explainTv.setText(getString(R.string.fenix_sbuscription_explain_price_no_trial, invalid, invalid));
    }


    private void onCancel() {
        //初始化 viewModel
        subscriptionViewModel = ViewModelProviders.of(this)
                .get(SubscriptionViewModel.class);
        // Receives the ticks started by setRemainingTime in onSaleInfoLoaded.
        subscriptionViewModel.getRemainingTimeLiveData().observe(this, (Long countDownTime) -> showCountDown(countDownTime));
    }

    /**
     * A null or non-positive tick means the offer is over, so logSetupEvent runs; any other value
     * is rendered as the remaining milliseconds.
     */
    private void showCountDown(Long countDownTime) {
        if (countDownTime == null || countDownTime <= 0) {
            logSetupEvent();
            return;
        }

        countDownTimeTv.setText(TimeFormatUtil.formatDuration(countDownTime, true));
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.fenix_sale_restore_tv:
                BillingLogger.logRestoreClick();
                // When onShow() returns true, the quit-pending flag makes the next
                // onInventoryLoaded report restore success or failure instead of only updating
                // prices.
                if (onShow()) {
                    setQuitPending(true);

                    reportPageShow();
                } else {
                    ToastUtils.showToast(R.string.fenix_billing_service_error);
                }
                break;
            case R.id.fenix_sale_subscribe_btn:
                // Defaults for the click log while planProduct has not loaded.
                String subTime = "0";
                String subUnit = "unknown";
                if (planProduct != null) {
                    subTime = planProduct.getFreeTrialPeriod();
                    subUnit = planProduct.getSubscriptionPeriod();
                }
                BillingLogger.logPurchaseClick("billing_sale_page", entrySource, sandboxMode, subTime, subUnit);

                // The checks run in order: network, then saleInfo, then both products. Each
                // failure reports and returns, so launchSubscription only starts once planProduct
                // is loaded.
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    reportFailure("fenix_network_error");
                    ToastUtils.showToast(R.string.fenix_network_error);
                    return;
                }

                if (saleInfo == null) {
                    onOrderFailed("request_price_fail");
                    return;
                }

                if (planProduct == null || originalProduct == null) {
                    onOrderFailed("query_detail_fail");
                    return;
                }

                // Only the sale product is bought; originalProduct must be loaded but is not used
                // here.
                setSkuDetails(planProduct);
                launchSubscription(planProduct.getProductId(), ownedSkus);
                break;
            case R.id.fenix_sale_privacy_tv:
                if (!ClickGuard.isFastClick()) {
                    WebViewActivity.openPrivacyPolicy(this);
                }
                break;
            case R.id.fenix_sale_view_more_tv:
                //原价购买
                PremiumSubActivity.start(this, "home");
                finish();
                break;
            case R.id.fenix_close_iv:
                finish();
                break;
        }
    }

    @Override
    public void registerQuitReceiver() {
        // A missing network only shows a toast; the ids are still read and the observer is still
        // registered.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            ToastUtils.showToast(R.string.fenix_network_error);
        }
        // getPaymentChannel supplies the sale id and getSubscriptionId the regular id; the query
        // runs only when both are non-empty.
        String saleSkuId = subscriptionViewModel.getPaymentChannel();
        String originalSkuId = subscriptionViewModel.getSubscriptionId();
        if (!TextUtils.isEmpty(saleSkuId) && !TextUtils.isEmpty(originalSkuId)) {
            saleInfo = new Discount();
            saleInfo.setDiscountId(saleSkuId);
            saleInfo.setDiscountName(originalSkuId);
            ArrayList<String> skus = new ArrayList<>();
            skus.add(saleSkuId);
            skus.add(originalSkuId);
            queryInventoryDetails(skus);
        }
        // A value the LiveData already holds is delivered once the activity is at least started,
        // so onSaleInfoLoaded can replace saleInfo set above and query again.
        subscriptionViewModel.getStatusLiveData().observe(this, (Discount info) -> onSaleInfoLoaded(info));
    }
    /**
     * A null value clears saleInfo, so later inventory results pick up no products. A non-positive
     * remaining time ends the page. Any other value starts the countdown and queries both ids.
     */
    private void onSaleInfoLoaded(Discount info) {
        saleInfo = info;
        if (saleInfo == null) {
            return;
        }
        if (saleInfo.getRemainingMillis() <= 0) {
            logSetupEvent();
            return;
        }

        subscriptionViewModel.setRemainingTime(saleInfo.getRemainingMillis());
        ArrayList<String> skus = new ArrayList<>();
        skus.add(saleInfo.getDiscountId());
        skus.add(saleInfo.getDiscountName());
        queryInventoryDetails(skus);

    }

    /**
     * Shared path for an ended or failed offer: the toast tells the user, the button is disabled
     * and the page finishes.
     */
    private void logSetupEvent() {
        ToastUtils.showToast(R.string.fenix_subscription_sale_failed_or_ended);
        subscribeBtn.setEnabled(false);
        finish();
    }

    @Override
    public void onInventoryLoaded(int result, final SkuCache inv) {
        Logger.info("BillingQuitBaseActivity", "Query inventory finished.");

        // A nonzero result is a failure; which toast appears depends on whether a restore was
        // pending.
        if (result != 0) {
            if (getQuitPending()) {
                setQuitPending(false);
                // 3: billing unavailable, 2: service unavailable
                if (result == 3 || result == 2) {
                    ToastUtils.showToast(getResources().getString(R.string.fenix_premium_restore_failed) + "\n"
                            + getResources().getString(R.string.fenix_billing_service_error));
                } else {
                    ToastUtils.showToast(getResources().getString(R.string.fenix_premium_restore_failed));
                }
            } else {
                ToastUtils.showToast(R.string.fenix_billing_service_error);
            }
            Logger.error("BillingQuitBaseActivity", "Failed to query inventory: " + result);
            return;
        } else {
            // A true sandboxMode keeps the owned SKUs for the purchase call and hides the restore
            // link through isPremiumScreen.
            sandboxMode = BillingUtils.verifySubscription(inv, this);
            if (sandboxMode) {
                ownedSkus = BillingUtils.getSubscribedSkus(inv);
            }
            isPremiumScreen();

            if (getQuitPending()) {
                setQuitPending(false);
                if (sandboxMode) {
                    ToastUtils.showToast(R.string.fenix_premium_restore_success);
                    BillingLogger.logRestoreSuccess();
                } else {
                    ToastUtils.showToast(getResources().getString(R.string.fenix_premium_restore_failed) + "\n"
                            + getResources().getString(R.string.fenix_no_sub_plan));
                    BillingLogger.logRestoreFail(getResources().getString(R.string.fenix_no_sub_plan).replaceAll("[\\n ]", "_"));
                }
            }
        }

        // Products are read only after a successful query; an id missing from inv leaves the
        // earlier value of that product in place.
        if (saleInfo != null) {
            if (inv.hasSkuDetails(saleInfo.getDiscountId())) {
                planProduct = inv.getSkuDetails(saleInfo.getDiscountId());
            }
            if (inv.hasSkuDetails(saleInfo.getDiscountName())) {
                originalProduct = inv.getSkuDetails(saleInfo.getDiscountName());
            }
        }
        updatePriceTexts();
    }

    @Override
    public void unregisterQuitReceiver() {
        // Clears the subscription flag both locally and in PremiumConfig, starts an async premium
        // refresh, and shows the restore link again.
        sandboxMode = false;
        PremiumConfig.getInstance(this).setSubscribed(false);
        PremiumCommonUtils.refreshPremiumAsync(this);
        isPremiumScreen();
    }


    private void isPremiumScreen() {
        // INVISIBLE, unlike GONE, keeps the link's space in the layout.
        restoreTv.setVisibility(sandboxMode ? View.INVISIBLE : View.VISIBLE);
    }

    private void updatePriceTexts() {
        if (planProduct != null) {
            String period;
            // Periods are ISO 8601 durations: P1M, P6M and P1Y map to fixed labels. Any other
            // period goes through BillingUtils.extractDigits, with the price-none string as its
            // fallback, and that result is put in front of the monthly label.
            if ("P1M".equals(planProduct.getSubscriptionPeriod())) {
                period = getString(R.string.fenix_monthly);
            } else if ("P6M".equals(planProduct.getSubscriptionPeriod())) {
                period = getString(R.string.fenix_six_monthly);
            } else if ("P1Y".equals(planProduct.getSubscriptionPeriod())) {
                period = getString(R.string.fenix_yearly);
            } else {
                String price = BillingUtils.extractDigits(planProduct.getSubscriptionPeriod(), getString(R.string.fenix_price_none));
                period = price + getString(R.string.fenix_monthly);
            }
            // The price line and the explanation get the same price and period.
            priceTv.setText(getString(R.string.fenix_content_by_unit, planProduct.getPrice(), period));
            explainTv.setText(getString(R.string.fenix_sbuscription_explain_price_no_trial, planProduct.getPrice(), period));
        }

        if (originalProduct != null) {
            originalPriceTv.setText(originalProduct.getPrice());
        }
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The banner's start here and its stop in onStop tie the carousel to the started part of
        // the lifecycle.
        banner.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports the page show again when onShow() returns true; otherwise it calls onHide unless
        // setupInProgress is set.
        if (onShow()) {
            reportPageShow();
        } else if (!setupInProgress) {
            onHide();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        banner.stop();
    }

    @Override
    public String getAffinity() {
        return "subscription";
    }
}
