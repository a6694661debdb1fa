/*
 * Runs the subscription purchase screen: a rotating banner, a two-column feature grid, two plan
 * cards, a buy button and an explanation text with a privacy link. registerQuitReceiver fetches a
 * priority product list. onSkuDetailsLoaded either reuses the repository's details or queries
 * inventory for the listed ids. A successful inventory result is verified on a background thread,
 * and processInventory then builds skuDetailsList on the UI thread. logSetupEvent binds up to two
 * SkuItem cards and picks selectedSku, which the buy button, explanation text and buy click all
 * read; sandboxMode, set by the verification, switches wording to upgrade, hides restore and lets
 * back finish directly.
 */
package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.ActivityHelper;
import com.briroro.recorder.BillingQuitBaseActivity;
import com.briroro.recorder.BillingCodes;
import com.briroro.recorder.BillingLogger;
import com.briroro.recorder.BillingUtils;
import com.briroro.recorder.ClickGuard;
import com.briroro.recorder.DeviceInfo;
import com.briroro.recorder.FormatUtils;
import com.briroro.recorder.ItemViewFactory;
import com.briroro.recorder.Logger;
import com.briroro.recorder.NetworkUtils;
import com.briroro.recorder.PremiumCommonUtils;
import com.briroro.recorder.PremiumConfig;
import com.briroro.recorder.PremiumRepository;
import com.briroro.recorder.PrioritySku;
import com.briroro.recorder.ProductSkuDetails;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import com.briroro.recorder.ScaleTransformer;
import com.briroro.recorder.SkuCache;
import com.briroro.recorder.SkuDetails;
import com.briroro.recorder.SubscriptionSkuDetails;
import com.briroro.recorder.ThreadUtils;
import com.briroro.recorder.ToastUtils;
import android.arch.lifecycle.ViewModelProviders;
import com.briroro.recorder.module.billing.viewmodel.SubscriptionViewModel;
import com.briroro.recorder.module.subscription.banner.Banner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

/**
 * Reads and writes fields such as entrySource, entryPoint, sandboxMode, setupInProgress,
 * orderFailed and billingHelper that are inherited from the billing base activity, not declared
 * here.
 */
public class PremiumSubActivity extends BillingQuitBaseActivity implements View.OnClickListener {
    private final String TAG = "PremiumSubActivity";
    /**
     * Request code for the PremiumDialogActivity opened from onBackPressed; onActivityResult
     * finishes this screen only when a result comes back under this code.
     */
    private final int requestCode = 256;
    /**
     * Handed to the banner as a modifiable list in initViews; each id is turned into a rounded
     * image by bannerLoader.
     */
    private final Integer[] bannerImages = new Integer[]{R.drawable.fenix_premium_sub_banner1,
            R.drawable.fenix_premium_sub_banner2,
            R.drawable.fenix_premium_sub_banner3,
            R.drawable.fenix_premium_sub_banner4,
            R.drawable.fenix_premium_sub_banner5};
    protected SubscriptionViewModel subscriptionViewModel;
    private String event;
    private TextView restoreText;
    private TextView buyButton;
    private TextView explainText;
    private View progressBar2;
    private Banner banner;
    /**
     * Cards bound to real details; filled once by logSetupEvent and left empty while placeholders
     * show, so onSkuItemClicked has nothing to match until then.
     */
    private List<SkuItem> skuItems = new ArrayList<>();
    /**
     * Priority list from the view model; each entry gives a discount id, an optional original id
     * and a slot that processInventory copies into months.
     */
    protected List<PrioritySku> skuDetails2 = new ArrayList<>();
    /**
     * Details shown on the cards, in card order; replaced from the repository in
     * onSkuDetailsLoaded, or filled from inventory in processInventory while it is empty.
     */
    private List<SkuDetails> skuDetailsList = new ArrayList<>();
    /**
     * Null until logSetupEvent or a card click sets it; while null, the button and explanation
     * fall back to "0" trial days and the price-none string.
     */
    private SkuDetails selectedSku;
    /**
     * Stays null unless inventory verification set sandboxMode; canPurchase compares only its
     * first entry, and the whole list is passed to launchSubscription.
     */
    private ArrayList<String> ownedSkus = null;
    /**
     * Creates plain ImageViews and fills each with a rounded copy of the banner resource for its
     * position.
     */
    private ItemViewFactory<Integer, ImageView> bannerLoader = new ItemViewFactory<Integer, ImageView>() {
        @Override
        public void bind(Context context, Integer item, ImageView view) {
            bindBanner(context, item, view);
        }

        @Override
        public ImageView create(Context context) {
            return createBannerView(context);
        }

        public void bindBanner(Context context, Integer resId, ImageView view) {
            // The resource is decoded again on every bind, since this factory keeps no bitmap
            // between calls.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
            // A 10 dp radius is converted to pixels so the rounding looks the same on every screen
            // density.
            drawable.setCornerRadius(DeviceInfo.dpToPx(context, 10.0F));
            drawable.setAntiAlias(true);
            view.setImageDrawable(drawable);
        }

        public ImageView createBannerView(Context context) {
            return new ImageView(context);
        }
    };

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    /**
     * Passes an empty event, which onBackPressed treats like any event other than
     * "click_check_more".
     */
    public static void start(Context context, String entrySource) {
        start(context, entrySource, "");
    }

    public static void start(Context context, String entrySource, String event) {
        Intent intent = new Intent(context, PremiumSubActivity.class);
        // The "from" and "event" extras are read back in onCreate into entrySource and event.
        intent.putExtra("from", entrySource);
        intent.putExtra("event", event);

        // Starting an activity from a non-activity context, such as an application or service,
        // requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Same as start but also sends the "value" extra, which onCreate reads into entryPoint; the
     * start overloads leave it absent, so entryPoint is null for them.
     */
    public static void startWithValue(Context context, String entrySource, String entryPoint, String event) {
        Intent intent = new Intent(context, PremiumSubActivity.class);
        intent.putExtra("from", entrySource);
        intent.putExtra("value", entryPoint);
        intent.putExtra("event", event);

        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window and status bar are set up before setContentView so they apply to the inflated
        // layout.
        ActivityHelper.setupWindow(this);
        ActivityHelper.setupStatusBar(this);
        setContentView(R.layout.fenix_premium_sub_activity);
        setBackEnabled(false);
        // initViews runs before the extras are read, so the two cards already show their loading
        // state before any billing call.
        initViews();
        onHide();
        this.entrySource = getIntent().getStringExtra("from");
        this.entryPoint = getIntent().getStringExtra("value");
        this.event = getIntent().getStringExtra("event");
        this.subscriptionViewModel = ViewModelProviders.of(this).get(SubscriptionViewModel.class);
        // Called on every creation of this screen, independent of any purchase made here.
        PremiumConfig.getInstance(this).setHsppPurchased();
        // Logged after the extras are read, so the entry source and entry point reach the
        // page-show event.
        BillingLogger.logPageShow("billing_guide_page", this.entrySource, this.entryPoint);
    }

    private void initViews() {
        this.banner = findViewById(R.id.fenix_sub_banner);
        this.banner.setItemViewFactory(this.bannerLoader);
        this.banner.setPageTransformer(new ScaleTransformer());
        // Arrays.asList returns a fixed-size view, so wrapping it in ArrayList gives the banner
        // its own modifiable list.
        this.banner.setImages(new ArrayList(Arrays.asList(this.bannerImages)));
        // Every banner touch is forwarded to the slide logger through a method reference.
        this.banner.setOnBannerTouchListener(BillingLogger::logSubBannerSlide);
        RecyclerView recyclerView = findViewById(R.id.fenix_premium_feature_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        recyclerView.setAdapter(new FeatureAdapter());
        this.restoreText = findViewById(R.id.fenix_restore_tv);
        // Flag 8 is Paint.UNDERLINE_TEXT_FLAG; setFlags replaces all paint flags, which is why
        // anti-aliasing is switched back on right after.
        this.restoreText.getPaint().setFlags(8);
        this.restoreText.getPaint().setAntiAlias(true);
        this.restoreText.setOnClickListener(this);
        this.progressBar2 = findViewById(R.id.fenix_subscribe_progressbar);
        this.buyButton = findViewById(R.id.fenix_buy_btn);
        this.buyButton.setOnClickListener(this);
        ((TextView) findViewById(R.id.fenix_premium_feature_title)).setText(getString(R.string.fenix_premium_features, getString(com.tencent.bugly.crashreport.R.string.app_name)));
        this.explainText = findViewById(R.id.fenix_explain);
        // LinkMovementMethod is what delivers taps to the PrivacyLinkSpan that updateExplainText
        // places in this text.
        this.explainText.setMovementMethod(LinkMovementMethod.getInstance());
        findViewById(R.id.fenix_close_iv).setOnClickListener(this);
        // Runs last because it looks up the card views and fills the explanation text, both of
        // which must already be assigned.
        onCancel();
    }

    /**
     * Wraps both card views in throwaway SkuItem objects that show a spinner and the unselected
     * look; they are not added to skuItems and get no click listener. Both branches do the same
     * work. updateExplainText then runs with selectedSku still null, so the price reads as the
     * price-none string.
     */
    private void onCancel() {
        SkuItem item;
        for (int index = 0; index < 2; index++) {
            View view = null;
            if (index == 0) {
                view = findViewById(R.id.fenix_sku_item_1);
            } else if (index == 1) {
                view = findViewById(R.id.fenix_sku_item_2);
            }
            item = new SkuItem(view, index);
            if (index == 0) {
                item.showLoading();
                item.deselect();
            } else if (index == 1) {
                item.showLoading();
                item.deselect();
            }
        }
        updateExplainText();
    }

    @Override
    public void registerQuitReceiver() {
        // Being offline only triggers a toast; the product fetch still starts.
        if (!NetworkUtils.isNetworkConnected(this)) {
            ToastUtils.showLongToast(R.string.fenix_network_error);
        }
        setLoading(true, "query_server_for_skuid");
        // The fetch result is observed with this activity as lifecycle owner, and each delivered
        // list goes to onSkuDetailsLoaded.
        this.subscriptionViewModel.fetchProducts(this).observe(this, list -> PremiumSubActivity.this.onSkuDetailsLoaded((List) list));
    }

    private void onSkuDetailsLoaded(List list) {
        setLoading(false, "");
        // On a null or empty list the failure toast is shown only when online, because the offline
        // case was already reported by registerQuitReceiver.
        if (list == null || list.isEmpty()) {
            if (NetworkUtils.isNetworkConnected(this)) {
                ToastUtils.showLongToast(R.string.fenix_sku_price_query_fail);
            }
            reportPageShow();
            return;
        }
        // The priority list is kept even when inventory must be queried, because processInventory
        // and the buy click read it.
        this.skuDetails2 = list;
        this.skuDetailsList = PremiumRepository.getInstance().getSkuDetailsList();
        if (this.skuDetailsList.isEmpty()) {
            Logger.info(TAG, "subdetail is empty, Re-query");
            // Each priority entry adds its discount id and, when present, its original id; for
            // example entries (a, b) and (c, empty) query the ids a, b and c.
            ArrayList<String> productIds = new ArrayList<>();
            for (PrioritySku priority : (List<PrioritySku>) list) {
                productIds.add(priority.getDiscountId());
                if (!TextUtils.isEmpty(priority.getOriginalId())) {
                    productIds.add(priority.getOriginalId());
                }
            }
            queryInventoryDetails(productIds);
        } else {
            Logger.info(TAG, "subdetail is not empty, query owned only");
            reportPageShow();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When onShow returns false, onHide runs only if the base class is not in the middle of
        // setup.
        if (onShow()) {
            reportPageShow();
        } else if (!this.setupInProgress) {
            onHide();
        }
    }

    @Override
    public void onInventoryLoaded(int code, SkuCache cache) {
        Logger.info(TAG, "Query inventory finished. response:" + code);
        // A non-zero response code is treated as a failure.
        if (code != 0) {
            // The quit-pending flag is set by the restore click, so a failure here is reported as
            // a failed restore; codes 2 and 3 add the billing-service error line.
            if (getQuitPending()) {
                setQuitPending(false);
                if (code == 3 || code == 2) {
                    ToastUtils.showToast(getResources().getString(R.string.fenix_premium_restore_failed) + "\n" + getResources().getString(R.string.fenix_billing_service_error));
                } else {
                    ToastUtils.showToast(getResources().getString(R.string.fenix_premium_restore_failed));
                }
            } else {
                ToastUtils.showLongToast(R.string.fenix_billing_service_error);
            }
            Logger.error(TAG, "Failed to query inventory: " + code);
            // The failure path still runs the full UI refresh, so the cards fall back to
            // placeholders and the button and restore link get their labels.
            logSetupEvent();
            updateBuyButton();
            updateExplainText();
            updateRestoreVisibility();
            return;
        }
        // On success the verification is moved off the UI thread.
        ThreadUtils.runInBackground(() -> PremiumSubActivity.this.onInventoryLoaded(cache));
    }

    private void onInventoryLoaded(SkuCache cache) {
        Logger.info(TAG, "Query inventory was successful.");
        // The verification result becomes sandboxMode, which later decides the button label, the
        // explanation wording and the restore link visibility.
        this.sandboxMode = BillingUtils.verifySubscription(cache, this);
        // Posted back to the UI thread because processInventory touches views.
        ThreadUtils.runOnUiThread(() -> PremiumSubActivity.this.processInventory(cache));
    }

    private void processInventory(SkuCache cache) {
        updateRestoreVisibility();
        if (sandboxMode) {
            // Owned skus are collected only in sandboxMode; otherwise ownedSkus keeps its previous
            // value, null on a fresh screen.
            ownedSkus = BillingUtils.getSubscribedSkus(cache);
        }
        // The flag is cleared at once, so the restore outcome is reported only for the inventory
        // result that follows a restore click.
        if (getQuitPending()) {
            setQuitPending(false);
            if (sandboxMode) {
                ToastUtils.showToast(R.string.fenix_premium_restore_success);
                BillingLogger.logRestoreSuccess();
            } else {
                ToastUtils.showToast(getResources().getString(R.string.fenix_premium_restore_failed) + "\n" + getResources().getString(R.string.fenix_no_sub_plan));
                // Spaces and newlines in the logged reason become underscores; for example "no
                // plan\nfound" is logged as "no_plan_found".
                BillingLogger.logRestoreFail(getResources().getString(R.string.fenix_no_sub_plan).replaceAll("[\\n ]", "_"));
            }
        }
        // Details are built from inventory only when the repository supplied none; entries whose
        // discount id is missing from the cache are skipped, and the rest keep the priority list
        // order, which decides card order.
        synchronized (this.skuDetailsList) {
            if (this.skuDetailsList.isEmpty()) {
                Logger.info(TAG, "subdetail is empty, fill from inventory");
                for (PrioritySku priority : this.skuDetails2) {
                    if (cache.hasSkuDetails(priority.getDiscountId())) {
                        Logger.info(TAG, "add subdetail:" + priority.getDiscountId());
                        SkuDetails details = cache.getSkuDetails(priority.getDiscountId());
                        // The original sku's price string is stored through setPurchaseToken and
                        // its micros through setPurchaseTime; bindDetails reads them back for the
                        // percent-off badge and the struck-through original price.
                        if (!TextUtils.isEmpty(priority.getOriginalId()) && cache.hasSkuDetails(priority.getOriginalId())) {
                            SkuDetails skuDetails = cache.getSkuDetails(priority.getOriginalId());
                            details.setPurchaseToken(skuDetails.getPrice());
                            details.setPurchaseTime(skuDetails.getPriceAmountMicros());
                        }
                        // The slot selects the extra line in bindDetails: 1 shows a per-month
                        // price, 2 shows the original price, anything else hides the line.
                        details.setMonths(priority.getSlot());
                        this.skuDetailsList.add(details);
                    }
                }
            }
        }
        logSetupEvent();
        updateBuyButton();
        updateExplainText();
        updateRestoreVisibility();
    }

    /**
     * Binds the cards from skuDetailsList, or shows placeholders when it is empty.
     */
    private void logSetupEvent() {
        Logger.info(TAG, "updatePriceUI");
        if (this.skuDetailsList.isEmpty()) {
            Logger.info(TAG, "mSkuDetailsList is empty, reset");
            isPremiumScreen();
            return;
        }
        SkuItem item;
        // Cards are bound only once; with skuItems already filled, later calls leave the cards and
        // the selection as they are.
        if (this.skuItems.isEmpty()) {
            int size = this.skuDetailsList.size();
            for (int index = 0; index < size; index++) {
                SkuDetails details = this.skuDetailsList.get(index);
                View view = null;
                // Only the first two details get cards; the loop stops at index 2.
                if (index == 0) {
                    view = findViewById(R.id.fenix_sku_item_1);
                } else if (index != 1) {
                    break;
                } else {
                    view = findViewById(R.id.fenix_sku_item_2);
                }
                item = new SkuItem(view, index);
                item.bind(details);
                this.skuItems.add(item);
                // The detail whose product id equals the view model's original price text is
                // selected on first bind.
                if (TextUtils.equals(this.subscriptionViewModel.getOriginalPriceText(), details.getProductId())) {
                    this.selectedSku = details;
                    item.select();
                } else {
                    item.deselect();
                }
            }
            // With no match the last entry of skuDetailsList and the last bound card are chosen;
            // for two details that is the second card.
            if (this.selectedSku == null) {
                this.selectedSku = this.skuDetailsList.get(this.skuDetailsList.size() - 1);
                this.skuItems.get(this.skuItems.size() - 1).select();
            }
            if (size == 1) {
                // With a single detail the second card is hidden, 8 being View.GONE.
                findViewById(R.id.fenix_sku_item_2).setVisibility(8);
            }
        }
    }

    // Shows placeholder monthly and yearly items while no sku details are available
    private void isPremiumScreen() {
        SkuItem item;
        View view = findViewById(R.id.fenix_sku_item_1);
        // 0 is View.VISIBLE, so a card that was hidden is left untouched.
        if (view.getVisibility() == 0) {
            item = new SkuItem(view, 0);
            try {
                // These details carry only a period, so their price is empty and bindDetails shows
                // the price-none string; onItemClick ignores both of these detail types, so
                // tapping a placeholder does nothing.
                item.bind(new SubscriptionSkuDetails("{\"subscriptionPeriod\":\"P1M\"}"));
                item.deselect();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        view = findViewById(R.id.fenix_sku_item_2);
        if (view.getVisibility() == 0) {
            item = new SkuItem(view, 0);
            try {
                item.bind(new ProductSkuDetails("{\"subscriptionPeriod\":\"P1Y\"}"));
                item.deselect();
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Matches the tapped card by view identity; the caller has already stored the card's details
     * in selectedSku.
     */
    private void onSkuItemClicked(View view) {
        for (SkuItem item : this.skuItems) {
            if (item.getView() == view) {
                item.select();
            } else {
                item.deselect();
            }
        }
        updateBuyButton();
        updateExplainText();
    }

    private void updateBuyButton() {
        // 8 is View.GONE; the subscribe spinner is hidden whenever the button label is refreshed.
        this.progressBar2.setVisibility(8);
        if (this.sandboxMode) {
            this.buyButton.setText(R.string.fenix_upgrade_subscription);
            return;
        }
        String trialDays;
        boolean trialAvailable;
        if (this.selectedSku != null) {
            // The trial offer counts only when the selected product is not already owned according
            // to the repository.
            trialDays = String.valueOf(BillingUtils.parseDaysFromPeriod(this.selectedSku.getFreeTrialPeriod()));
            trialAvailable = !PremiumRepository.getInstance().hasOwnedSku(this.selectedSku.getProductId());
        } else {
            trialDays = "0";
            trialAvailable = true;
        }
        // The free-trial label is shown only for an available trial whose parsed day count is not
        // 0; otherwise the plain subscribe label is used.
        if (trialAvailable && !trialDays.equals("0")) {
            this.buyButton.setText(getString(R.string.fenix_free_trial_for_days, trialDays));
        } else {
            this.buyButton.setText(R.string.fenix_subscribe_action_btn);
        }
    }

    private void updateRestoreVisibility() {
        this.restoreText.setVisibility(this.sandboxMode ? 8 : 0);
    }

    /**
     * Builds the legal text in order: intro, price sentence, cancel notice, then the privacy
     * policy text followed by one space.
     */
    private void updateExplainText() {
        String trialDays;
        boolean trialAvailable;
        StringBuilder string;
        StringBuilder stringBuilder = new StringBuilder();
        if (this.sandboxMode) {
            stringBuilder.append(getString(R.string.fenix_premium_explain_upgrade));
        } else {
            stringBuilder.append(getString(R.string.fenix_premium_explain_before_trial));
            String subNum = getString(R.string.fenix_price_none);
            String money = getString(R.string.fenix_price_none);
            if (this.selectedSku != null) {
                money = this.selectedSku.getPrice();
                trialDays = String.valueOf(BillingUtils.parseDaysFromPeriod(this.selectedSku.getFreeTrialPeriod()));
                trialAvailable = !PremiumRepository.getInstance().hasOwnedSku(this.selectedSku.getProductId());
                // P1M, P6M and P1Y map to fixed words; any other period shows the digits found by
                // extractDigits, which gets the price-none string as its fallback argument,
                // followed by the monthly word.
                if ("P1M".equals(this.selectedSku.getSubscriptionPeriod())) {
                    subNum = getString(R.string.fenix_monthly);
                } else if ("P6M".equals(this.selectedSku.getSubscriptionPeriod())) {
                    subNum = getString(R.string.fenix_six_monthly);
                } else if ("P1Y".equals(this.selectedSku.getSubscriptionPeriod())) {
                    subNum = getString(R.string.fenix_yearly);
                } else {
                    string = new StringBuilder();
                    string.append(BillingUtils.extractDigits(this.selectedSku.getSubscriptionPeriod(), getString(R.string.fenix_price_none)));
                    string.append(getString(R.string.fenix_monthly));
                    subNum = string.toString();
                }
            } else {
                trialAvailable = true;
                trialDays = "0";
            }
            // The trial version of the price sentence is used only when a trial is available and
            // its day count is not 0.
            if (trialAvailable && !trialDays.equals("0")) {
                stringBuilder.append(getString(R.string.fenix_premium_explain_price, money, subNum));
            } else {
                stringBuilder.append(getString(R.string.fenix_sbuscription_explain_price_no_trial, money, subNum));
            }
        }
        stringBuilder.append(getString(R.string.fenix_premium_explain_cancel));
        String privacyText = getString(R.string.fenix_privacy_policy);
        stringBuilder.append(privacyText + " ");
        SpannableString spannableString = new SpannableString(stringBuilder.toString());
        // The span covers the privacy text but not the trailing space; for a total length of 50
        // and privacy text of 14, it runs from 35 to 49 exclusive. 33 is SPAN_EXCLUSIVE_EXCLUSIVE,
        // so text typed at the edges is not included.
        spannableString.setSpan(new UnderlineSpan(), stringBuilder.length() - privacyText.length() - 1, stringBuilder.length() - 1, 33);
        spannableString.setSpan(new PrivacyLinkSpan(), stringBuilder.length() - privacyText.length() - 1, stringBuilder.length() - 1, 33);
        this.explainText.setText(spannableString);
    }

    /**
     * Clears sandboxMode and the subscribed flag and closes premium features, then repeats the UI
     * refresh that ends processInventory so the labels match the non-subscribed state.
     */
    @Override
    public void unregisterQuitReceiver() {
        this.sandboxMode = false;
        PremiumConfig.getInstance(this).setSubscribed(false);
        PremiumCommonUtils.closePremiumFeatures(this);
        logSetupEvent();
        updateBuyButton();
        updateExplainText();
        updateRestoreVisibility();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The banner runs only between onStart and onStop.
        this.banner.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.banner.stop();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id != R.id.fenix_buy_btn) {
            if (id != R.id.fenix_close_iv) {
                if (id == R.id.fenix_restore_tv) {
                    BillingLogger.logRestoreClick();
                    // When onShow returns true, the pending flag makes the next inventory result
                    // report as a restore outcome; otherwise only a service error toast appears.
                    if (onShow()) {
                        setQuitPending(true);
                        reportPageShow();
                    } else {
                        ToastUtils.showLongToast(R.string.fenix_billing_service_error);
                    }
                }
            } else if (!ClickGuard.isFastClick()) {
                onBackPressed();
            }
        } else {
            String DiscountPeriod;
            String subPeriod;
            // The purchase click is logged before any check, so failed attempts are logged too;
            // with nothing selected, "0" and "unknown" are logged.
            if (selectedSku != null) {
           DiscountPeriod = selectedSku.getFreeTrialPeriod();
           subPeriod = selectedSku.getSubscriptionPeriod();
            } else {
               DiscountPeriod = "0";
               subPeriod = "unknown";
            }
            BillingLogger.logPurchaseClick("billing_guide_page", this.entrySource, sandboxMode,
                    DiscountPeriod, subPeriod);
            // The checks run in order: network, onShow, subscription support, priority list,
            // details, selection, then canPurchase; the first that fails stops the purchase and
            // reports its reason.
            if (!NetworkUtils.isNetworkConnected(this)) {
                reportFailure("fenix_network_error");
                ToastUtils.showLongToast(R.string.fenix_network_error);
            } else if (!onShow()) {
                Logger.info(TAG, "IabHelper is released");
                onOrderFailed(BillingCodes.describeResponse(3));
            } else if (this.billingHelper.isSubscriptionSupported()) {
                List list = this.skuDetails2;
                if (list == null || list.size() == 0) {
                    onOrderFailed("request_price_fail");
                    return;
                }
                list = this.skuDetailsList;
                if (list == null || list.size() == 0) {
                    onOrderFailed("query_detail_fail");
                } else if (this.selectedSku == null) {
                    onOrderFailed("selectsku_is_null");
                } else if (canPurchase()) {
                    // The selected details are stored before launching, and ownedSkus is passed
                    // along, null unless sandboxMode collected it.
                    setSkuDetails(this.selectedSku);
                    launchSubscription(this.selectedSku.getProductId(), this.ownedSkus);
                } else {
                    reportFailure("check_can_purchase_fail");
                }
            } else {
                // When subscriptions are unsupported, the screen is reset to the non-subscribed
                // state before the failure is reported.
                unregisterQuitReceiver();
                onOrderFailed(BillingCodes.describeResponse(3));
            }
        }
    }

    /**
     * Allows the purchase when nothing is owned, when the first owned sku is not among the shown
     * details, or when nothing is selected.
     */
    private boolean canPurchase() {
        SkuDetails ownedSkuDetail = null;
        if (this.ownedSkus == null || this.ownedSkus.isEmpty()) {
            return true;
        }
        String ownedSku = this.ownedSkus.get(0);
        Iterator<SkuDetails> it = this.skuDetailsList.iterator();
        while (it.hasNext()) {
            SkuDetails skuDetails = it.next();
            if (TextUtils.equals(ownedSku, skuDetails.getProductId())) {
                ownedSkuDetail = skuDetails;
                break;
            }
        }
        if (ownedSkuDetail == null || this.selectedSku == null) {
            return true;
        }
        // Picking the plan already owned is refused with a toast.
        if (TextUtils.equals(ownedSkuDetail.getProductId(), this.selectedSku.getProductId())) {
            ToastUtils.showLongToast(R.string.fenix_premium_error_current_sub_plan);
            return false;
        }
        // A plan whose parsed month count is lower than the owned plan's is refused as a
        // downgrade; an equal or higher count passes.
        int ownedMonth = SkuDetails.parsePeriodMonths(ownedSkuDetail.getSubscriptionPeriod());
        if (SkuDetails.parsePeriodMonths(this.selectedSku.getSubscriptionPeriod()) < ownedMonth) {
            ToastUtils.showLongToast(R.string.fenix_premium_error_unable_downgrade);
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Sandbox users, a failed order, or the "click_check_more" event close the screen
        // directly; everyone else first sees PremiumDialogActivity.
        if (this.sandboxMode || this.orderFailed || "click_check_more".equals(this.event)) {
            finish();
        } else {
            PremiumDialogActivity.startForResult(this, 1, this.entrySource, this.requestCode);
        }
        // The page close is logged in both branches, including when only the dialog was opened.
        BillingLogger.logPageClose("billing_guide_page", this.entrySource, this.entryPoint);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // -1 is Activity.RESULT_OK; any other result leaves this screen open.
        if (resultCode == -1 && requestCode == this.requestCode) {
            finish();
        }
    }

    @Override
    public String getAffinity() {
        return "subscription";
    }

    /**
     * Fills the feature grid from two parallel typed arrays; the count comes from the icon array,
     * so the name array must have at least as many entries.
     */
    class FeatureAdapter extends RecyclerView.Adapter<FeatureViewHolder> {
        private TypedArray iconArray;
        private TypedArray nameArray;

        private FeatureAdapter() {
            this.iconArray = PremiumSubActivity.this.getResources().obtainTypedArray(R.array.fenix_premium_feature_icon_array);
            this.nameArray = PremiumSubActivity.this.getResources().obtainTypedArray(R.array.fenix_premium_feature_name_array);
        }

        @Override
        public FeatureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FeatureViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fenix_premium_sub_feature_item, parent, false));
        }

        @Override
        public void onBindViewHolder(FeatureViewHolder viewHolder, int position) {
            // A missing icon entry yields resource id 0.
            viewHolder.iconView.setImageResource(this.iconArray.getResourceId(position, 0));
            // Name entries are read as resource ids, so each must reference a string resource.
            viewHolder.nameView.setText(this.nameArray.getResourceId(position, 0));
        }

        @Override
        public int getItemCount() {
            return this.iconArray.length();
        }
    }

    class FeatureViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView nameView;

        public FeatureViewHolder(View itemView) {
            super(itemView);
            this.iconView = itemView.findViewById(R.id.feature_icon);
            this.nameView = itemView.findViewById(R.id.feature_name);
        }
    }

    /**
     * Opens the privacy policy, with ClickGuard blocking rapid repeat taps.
     */
    class PrivacyLinkSpan extends ClickableSpan {
        private PrivacyLinkSpan() {
        }

        @Override
        public void onClick(View widget) {
            if (!ClickGuard.isFastClick()) {
                WebViewActivity.openPrivacyPolicy(PremiumSubActivity.this);
            }
        }

        /**
         * Left empty so the text keeps its normal paint; the underline comes from the separate
         * UnderlineSpan, not from link styling.
         */
        @Override
        public void updateDrawState(TextPaint ds) {
        }
    }

    /**
     * Wraps one plan card view and its child views; the view's selected state is what select and
     * deselect toggle.
     */
    class SkuItem {
        TextView discountText;
        TextView extraText;
        TextView periodText;
        int position;
        ProgressBar progressBar;
        TextView priceText;
        View checkerView;
        View view;

        /**
         * Child views are looked up once here and reused for every bind and state change.
         */
        SkuItem(View view, int position) {
            this.view = view;
            this.position = position;
            this.progressBar = view.findViewById(R.id.fenix_sub_progressbar);
            this.priceText = view.findViewById(R.id.fenix_sub_price);
            this.extraText = view.findViewById(R.id.fenix_sub_extra);
            this.periodText = view.findViewById(R.id.fenix_sub_period);
            this.discountText = view.findViewById(R.id.fenix_sub_discount);
            this.checkerView = view.findViewById(R.id.fenix_sub_item_checker);
        }

        public View getView() {
            return this.view;
        }

        public void bind(final SkuDetails details) {
            // The listener captures these details, so a tap selects exactly the details the card
            // was last bound to.
            this.view.setOnClickListener(v -> SkuItem.this.onItemClick(details, v));
            bindDetails(details);
        }

        private void onItemClick(SkuDetails details, View v) {
            // Placeholder detail types are ignored, so only real details can become selectedSku.
            if (!(details instanceof SubscriptionSkuDetails)) {
                if (!(details instanceof ProductSkuDetails)) {
                    PremiumSubActivity.this.selectedSku = details;
                    PremiumSubActivity.this.onSkuItemClicked(v);
                    BillingLogger.logSubBillingCardClick();
                }
            }
        }

        public void showLoading() {
            this.progressBar.setVisibility(View.VISIBLE);
            // INVISIBLE keeps the text views' space in the layout, so the card does not change
            // size when prices arrive.
            this.periodText.setVisibility(View.INVISIBLE);
            this.priceText.setVisibility(View.INVISIBLE);
            this.discountText.setVisibility(View.INVISIBLE);
            this.extraText.setVisibility(View.INVISIBLE);
            this.checkerView.setVisibility(View.INVISIBLE);
        }

        private void bindDetails(SkuDetails details) {
            this.progressBar.setVisibility(View.INVISIBLE);
            this.periodText.setVisibility(View.VISIBLE);
            this.priceText.setVisibility(View.VISIBLE);
           this.checkerView.setVisibility(View.VISIBLE);
            TextView textView = this.priceText;
            String months;
            // An empty price shows the price-none string.
            if (TextUtils.isEmpty(details.getPrice())) {
                months = getString(R.string.fenix_price_none);
            } else {
                months = details.getPrice();
            }
            textView.setText(months);
            if ("P1M".equals(details.getSubscriptionPeriod())) {
                months = getResources().getString(R.string.fenix_monthly);
            } else if ("P6M".equals(details.getSubscriptionPeriod())) {
                months = getResources().getString(R.string.fenix_six_monthly);
            } else if ("P1Y".equals(details.getSubscriptionPeriod())) {
                months = getResources().getString(R.string.fenix_yearly);
            } else {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(BillingUtils.extractDigits(details.getSubscriptionPeriod(), getString(R.string.fenix_price_none)));
                stringBuilder.append(getString(R.string.fenix_monthly));
                months = stringBuilder.toString();
            }
            this.periodText.setText("/" + months);
            // A stored original price string turns on the percent-off badge, computed from the
            // discounted micros and the original micros kept in purchase time.
            if (!TextUtils.isEmpty(details.getPurchaseToken())) {
                this.discountText.setVisibility(View.VISIBLE);
                this.discountText.setText(getString(R.string.fenix_price_percent_off, FormatUtils.getPercentRemaining(details.getPriceAmountMicros(), details.getPurchaseTime())));
            } else {
                this.discountText.setVisibility(View.GONE);
            }
            // For slot 1 the extra line reads like "(" + currency code + per-month amount + "/" +
            // monthly word + ")".
            if (details.getMonths() == 1) {
                this.extraText.setVisibility(View.VISIBLE);
                TextView textView2 = this.extraText;
                StringBuilder stringBuilder2 = new StringBuilder();
                stringBuilder2.append("(");
                stringBuilder2.append(details.getPriceCurrencyCode());
                stringBuilder2.append(BillingUtils.calculatePricePerMonth(details.getSubscriptionPeriod(),
                        details.getPriceAmountMicros()));
                stringBuilder2.append("/");
                stringBuilder2.append(getResources().getString(R.string.fenix_monthly));
                stringBuilder2.append(")");
                textView2.setText(stringBuilder2.toString());
            } else if (details.getMonths() == 2) {
                this.extraText.setVisibility(View.VISIBLE);
                // Flag 16 is Paint.STRIKE_THRU_TEXT_FLAG; setFlags replaces all flags, so
                // anti-aliasing is switched on again.
                this.extraText.getPaint().setFlags(16);
                this.extraText.getPaint().setAntiAlias(true);
                // Shows the original sku's price string that processInventory stored as the
                // purchase token.
                this.extraText.setText(details.getPurchaseToken());
            } else {
                this.extraText.setVisibility(View.GONE);
            }
        }

        public void select() {
            Logger.info(TAG, "select");
            // Returning early when already selected skips swapping the spinner drawable again.
            if (this.view.isSelected()) {
                return;
            }
            this.view.setSelected(true);
            // Selected cards get the orange spinner drawable and unselected ones the gray one, so
            // a loading card matches its selection look.
            this.progressBar.setIndeterminateDrawable(PremiumSubActivity.this.getResources().getDrawable(R.drawable.fenix_sub_item_progressbar_orange));
        }

        public void deselect() {
            Logger.info(TAG, "unSelect");
            if (!this.view.isSelected()) {
                return;
            }
            this.view.setSelected(false);
            this.progressBar.setIndeterminateDrawable(PremiumSubActivity.this.getResources().getDrawable(R.drawable.fenix_sub_item_progressbar_gray));
        }
    }
}
