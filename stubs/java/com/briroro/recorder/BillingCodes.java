package com.briroro.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play billing (the in-app billing helper the app talks to). There is no Play
 * store here: setup succeeds, the user owns nothing, no SKU details are known, and every purchase
 * is answered unpaid (billing unavailable). Callbacks arrive on the main thread, as from Play.
 */
public class BillingCodes {
    private static final String[] RESPONSES = {
            "0:OK", "1:User Canceled", "2:Service Unavailable", "3:Billing Unavailable",
            "4:Item unavailable", "5:Developer Error", "6:Error", "7:Item Already Owned",
            "8:Item not owned"};

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private boolean disposed;
    private boolean debugLogging;

    public interface SetupFinishedListener {
        void onIabSetupFinished(BillingResult result);
    }

    public interface QueryPurchasesListener {
        void onQueryPurchasesFinished(BillingResult result, ArrayList<Purchase> purchases);
    }

    public interface PurchaseHistoryListener {
        void onPurchaseHistoryFinished(BillingResult result, ArrayList<String> skus);
    }

    public interface InventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, SkuCache inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);

        void onPurchaseStateChanged(BillingResult result, Purchase purchase);
    }

    /** Thrown when a call comes before setup has finished or after dispose. */
    public static class BillingException extends Exception {
        public BillingException(String message) {
            super(message);
        }
    }

    public BillingCodes(Context context, String base64PublicKey) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public static String describeResponse(int code) {
        if (code >= 0 && code < RESPONSES.length) {
            return RESPONSES[code];
        }
        return code + ":Unknown";
    }

    public void startSetup(SetupFinishedListener listener) {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of.");
        }
        setupDone = true;
        log("setup finished");
        post(() -> listener.onIabSetupFinished(new BillingResult(0, "Setup successful.")));
    }

    public boolean isSubscriptionSupported() {
        return true;
    }

    public boolean isSubscriptionUpdateSupported() {
        return true;
    }

    public void queryPurchases(Context context, QueryPurchasesListener listener) throws BillingException {
        checkReady();
        post(() -> listener.onQueryPurchasesFinished(new BillingResult(0, "Purchases queried."), new ArrayList<>()));
    }

    public void queryPurchaseHistory(Activity activity, PurchaseHistoryListener listener) throws BillingException {
        checkReady();
        post(() -> listener.onPurchaseHistoryFinished(new BillingResult(0, "History queried."), new ArrayList<>()));
    }

    public void queryInventory(InventoryFinishedListener listener) throws BillingException {
        queryInventory(false, null, null, listener);
    }

    /** The inventory holds no purchases and no SKU details: nothing is for sale here. */
    public void queryInventory(boolean querySkuDetails, List<String> itemSkus, List<String> subsSkus,
                               InventoryFinishedListener listener) throws BillingException {
        checkReady();
        post(() -> listener.onQueryInventoryFinished(new BillingResult(0, "Inventory refresh successful."), new SkuCache()));
    }

    /** Every purchase is refused: the user stays unpaid. */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, List<String> oldSkus,
                                   int requestCode, PurchaseFinishedListener listener, String payload)
            throws BillingException {
        checkReady();
        log("purchase refused: " + sku);
        post(() -> listener.onPurchaseFinished(new BillingResult(3, "Billing is not available.", 1), null));
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
        setupDone = false;
    }

    private void checkReady() throws BillingException {
        if (disposed || !setupDone) {
            throw new BillingException("Billing helper is not set up.");
        }
    }

    private void post(Runnable r) {
        handler.post(r);
    }

    private void log(String msg) {
        if (debugLogging) {
            Logger.log("BillingStandIn", msg);
        }
    }
}
