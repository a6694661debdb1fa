/*
 * Debug screen for the subscription billing flow. onCreate loads the SKU list from
 * SubscriptionViewModel, and the buttons use that list to query SKU details, launch a purchase or
 * a switch, or fetch the purchase history. The inventory callback of the inherited billing setup
 * writes the current subscription to the console view. billingHelper, sandboxMode, setupInProgress
 * and the query and launch helpers come from BillingQuitBaseActivity. subscribedSku is filled in
 * by onInventoryLoaded.
 */
package com.briroro.recorder.components.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.briroro.recorder.BillingQuitBaseActivity;
import com.briroro.recorder.BillingCodes;
import com.briroro.recorder.BillingResult;
import com.briroro.recorder.BillingUtils;
import com.briroro.recorder.Logger;
import com.briroro.recorder.PremiumCommonUtils;
import com.briroro.recorder.PremiumConfig;
import com.briroro.recorder.PrioritySku;
import com.briroro.recorder.SkuCache;
import com.briroro.recorder.ToastUtils;
import android.arch.lifecycle.ViewModelProviders;
import com.briroro.recorder.module.billing.viewmodel.SubscriptionViewModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BillingDebugActivity extends BillingQuitBaseActivity {
    private TextView consoleView;
    String subscribedSku;
    private List<PrioritySku> skuDetails;

    /**
     * A null or empty result keeps any earlier list and only shows a toast, so the buttons go on
     * using the last list that loaded.
     */
    private void onSkuDetailsLoaded(List<PrioritySku> list) {
        if (list == null || list.size() == 0) {
            ToastUtils.showLongToast(R.string.fenix_sku_price_query_fail);
        } else {
            this.skuDetails = list;
        }
    }

    @Override // android.app.Activity
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.fenix_debug_billing_activity);
        this.consoleView = findViewById(R.id.console);
        ViewModelProviders.of(this).get(SubscriptionViewModel.class).fetchProducts(this).observe(this, list -> onSkuDetailsLoaded((List) list));
    }

    @Override // android.app.Activity
    public void onResume() {
        super.onResume();
        // When onShow returns false, nothing happens while setup is still running; otherwise
        // onHide is called.
        if (onShow()) {
            reportPageShow();
        } else if (this.setupInProgress) {
        } else {
            onHide();
        }
    }

    @Override
    public String getPageName() {
        return getClass().getName();
    }

    public void onQueryPurchasedClicked(View view) {
        reportPageShow();
    }

    public void onQueryDetailClicked(View view) {
        querySkuDetails();
    }

    /**
     * Returns early until the view model has delivered a list. It collects every discount id plus
     * each non-empty original id: for two SKUs where only one has an original id, three ids are
     * queried.
     */
    void querySkuDetails() {
        if (this.skuDetails == null) {
            Logger.d("BillingDebugActivity", "skus is null");
            return;
        }
        ArrayList arrayList = new ArrayList();
        for (PrioritySku prioritySku : this.skuDetails) {
            arrayList.add(prioritySku.getDiscountId());
            if (!TextUtils.isEmpty(prioritySku.getOriginalId())) {
                arrayList.add(prioritySku.getOriginalId());
            }
            Logger.d("BillingDebugActivity", "Subscription:" + prioritySku.toString());
        }
        Logger.d("BillingDebugActivity", "subList size is :" + arrayList.size());
        queryInventoryDetails(arrayList);
    }

    /**
     * Chooses what to buy from the first two SKUs. With no current subscription, the first
     * discount id is bought and no list is passed. If the user holds one of the two, the other is
     * bought and the held SKU goes into the list. A held SKU that matches neither gives an empty
     * id and a null list.
     */
    public void onPurchaseClicked(View view) {
        ArrayList<String> arrayList;
        if (this.skuDetails == null || this.skuDetails.size() == 0) {
            return;
        }
        String str = "";
        if (TextUtils.isEmpty(this.subscribedSku)) {
            str = this.skuDetails.get(0).getDiscountId();
            arrayList = null;
        } else if (this.skuDetails.get(0).getDiscountId().equals(this.subscribedSku)) {
            ArrayList<String> arrayList2 = new ArrayList<>();
            arrayList2.add(this.subscribedSku);
            String discountId = this.skuDetails.get(1).getDiscountId();
            arrayList = arrayList2;
            str = discountId;
        } else if (this.skuDetails.get(1).getDiscountId().equals(this.subscribedSku)) {
            ArrayList<String> arrayList3 = new ArrayList<>();
            arrayList3.add(this.subscribedSku);
            str = this.skuDetails.get(0).getDiscountId();
            arrayList = arrayList3;
        } else {
            arrayList = null;
        }
        Log.d("BillingDebugActivity", "Subscription button clicked.");
        launchSubscription(str, arrayList);
    }

    public void onHistoryClicked(View view) {
        try {
            // Only the synchronous call can throw BillingException here; the lambda runs later,
            // when the helper delivers the history.
            this.billingHelper.queryPurchaseHistory(this, (billingResult, list) -> showPurchaseHistory(billingResult, list));
        } catch (BillingCodes.BillingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds text such as {a, b, EOL} from the list, or {EOL} when the list is empty. Each element
     * is cast to String, so the list must hold only strings.
     */
    private void showPurchaseHistory(BillingResult billingResult, ArrayList arrayList) {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            sb.append(str);
            sb.append(", ");
        }
        sb.append("EOL}");
        if (this.consoleView != null) {
            this.consoleView.setText("query history:\n" + sb.toString());
        }
    }

    @Override
    public void onInventoryLoaded(int i, SkuCache skuCache) {
        Logger.d("BillingDebugActivity", "Query inventory finished.");
        // Any non-zero code counts as a failure: the code is shown in a toast and loading is
        // cleared, while subscribedSku keeps its old value.
        if (i != 0) {
            ToastUtils.showLongToast("Failed to query inventory: " + String.valueOf(i));
            setLoading(false, "");
            return;
        }
        Logger.d("BillingDebugActivity", "Query inventory was successful.");
        // sandboxMode takes the verification result. subscribedSku becomes the first subscribed
        // SKU when verification passes and an empty string otherwise, which onPurchaseClicked
        // reads as no subscription.
        this.sandboxMode = BillingUtils.verifySubscription(skuCache, this);
        if (this.sandboxMode) {
            this.subscribedSku = BillingUtils.getFirstSubscriptionSku(skuCache);
        } else {
            this.subscribedSku = "";
        }
        Logger.d("BillingDebugActivity", "User " + (this.sandboxMode ? "HAS" : "DOES NOT HAVE") + " subscription." + this.subscribedSku);
        if (this.consoleView != null) {
            TextView textView = this.consoleView;
            StringBuilder append = new StringBuilder().append("User ").append(this.sandboxMode ? "HAS" : "DOES NOT HAVE").append(" subscription.").append(this.subscribedSku).append("\n");
            // The SKU details are appended only when the cache has an entry for subscribedSku.
            append.append(skuCache.hasSkuDetails(this.subscribedSku) ? "SUBSCRIBED: \n " + skuCache.getSkuDetails(this.subscribedSku).toString() : "");
            textView.setText(append.toString());
        }
        onBillingIdle();
        setLoading(false, "");
        Logger.d("BillingDebugActivity", "Initial inventory query finished; enabling main UI.");
    }

    /**
     * Overridden to clear the stored subscribed flag and close premium features instead of
     * unregistering anything; registerQuitReceiver is left empty.
     */
    @Override
    public void unregisterQuitReceiver() {
        PremiumConfig.getInstance(this).setSubscribed(false);
        PremiumCommonUtils.closePremiumFeatures(this);
    }

    @Override
    public void registerQuitReceiver() {
    }

    @Override
    public String getAffinity() {
        return "debug";
    }
}
