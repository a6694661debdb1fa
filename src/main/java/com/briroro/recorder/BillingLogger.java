/*
 * Builds one analytics Bundle per billing event and hands it to AnalyticsReporter.logEvent under a
 * category name: "show", "click", "success", "fail" or "other". Screen events carry a "page" key,
 * plus "btn" for taps. Background events carry an "event" key and, on failure, a "cause". Discount
 * presence is encoded as an int "state" of 1 or 0. The optional "value" is only added when
 * non-empty, so a missing key means none was given. Every method is static and keeps no state, so
 * the calls need no set order.
 */
package com.briroro.recorder;

import android.os.Bundle;
import android.text.TextUtils;

public class BillingLogger {

    /**
     * The entrance page name is fixed; callers supply only the source and whether a discount is
     * shown.
     */
    public static void logEntranceShow(String source, boolean hasDiscount) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "billing_entrance_page");
        bundle.putString("source", source);
        bundle.putInt("state", hasDiscount ? 1 : 0);
        AnalyticsReporter.logEvent("show", bundle);
    }

    public static void logEntranceClick(String source, boolean hasDiscount) {
        Bundle bundle = new Bundle();
        bundle.putString("page", "billing_entrance_page");
        bundle.putString("source", source);
        bundle.putString("btn", "entrance_click");
        bundle.putInt("state", hasDiscount ? 1 : 0);
        AnalyticsReporter.logEvent("click", bundle);
    }

    /**
     * Both dialogs call this from show once the window is up; name is their page identifier, such
     * as billing_guide_dialog.
     */
    public static void logPageShow(String name, String source, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("page", name);
        bundle.putString("source", source);
        if (!TextUtils.isEmpty(value)) {
            bundle.putString("value", value);
        }
        AnalyticsReporter.logEvent("show", bundle);
    }

    /**
     * The dialogs call this from their dismiss listeners, so any dismissal, not just the close
     * icon, is reported as a click on "close".
     */
    public static void logPageClose(String name, String source, String value) {
        Bundle bundle = new Bundle();
        bundle.putString("page", name);
        bundle.putString("source", source);
        bundle.putString("btn", "close");
        if (!TextUtils.isEmpty(value)) {
            bundle.putString("value", value);
        }
        AnalyticsReporter.logEvent("click", bundle);
    }

    /**
     * Carousel and card events use the fixed billing_guide_page name and carry no source.
     */
    public static void logSubBannerSlide() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "billing_guide_page");
        bundle.putString("btn", "sub_banner_slide");
        AnalyticsReporter.logEvent("click", bundle);
    }

    public static void logSubBillingCardClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "billing_guide_page");
        bundle.putString("btn", "sub_billing_card_click");
        AnalyticsReporter.logEvent("click", bundle);
    }

    /**
     * Unlike the page events, source and the original trial fields are always put, even when null.
     */
    public static void logPurchaseClick(String name, String source, boolean hasDiscount, String originalDays, String originalPeriod) {
        Bundle bundle = new Bundle();
        bundle.putString("page", name);
        bundle.putString("btn", "purchase");
        bundle.putInt("state", hasDiscount ? 1 : 0);
        bundle.putString("source", source);
        bundle.putString("originalDays", originalDays);
        bundle.putString("originalPeriod", originalPeriod);
        AnalyticsReporter.logEvent("click", bundle);
    }

    /**
     * The SKU id is stored under the "amount" key, and fromQuit is kept as a boolean rather than
     * as the 1/0 int used for state.
     */
    public static void logOrderGenerateSuccess(String skuId, String source, String value, boolean hasDiscount, String originalDays, String originalPeriod, boolean fromQuit) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "order_generate_suc");
        bundle.putInt("state", hasDiscount ? 1 : 0);
        bundle.putBoolean("fromQuit", fromQuit);
        bundle.putString("amount", skuId);
        bundle.putString("source", source);
        if (!TextUtils.isEmpty(value)) {
            bundle.putString("value", value);
        }
        bundle.putString("originalDays", originalDays);
        bundle.putString("originalPeriod", originalPeriod);
        AnalyticsReporter.logEvent("success", bundle);
    }

    /**
     * Matches logOrderGenerateFail key for key; only the event name separates a payment failure
     * from an order-creation failure.
     */
    public static void logOrderPayFail(String reason, String skuId, String source, String value, boolean hasDiscount, String originalDays, String originalPeriod) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "order_pay_fail");
        bundle.putString("cause", reason);
        bundle.putInt("state", hasDiscount ? 1 : 0);
        bundle.putString("amount", skuId);
        bundle.putString("source", source);
        if (!TextUtils.isEmpty(value)) {
            bundle.putString("value", value);
        }
        bundle.putString("originalDays", originalDays);
        bundle.putString("originalPeriod", originalPeriod);
        AnalyticsReporter.logEvent("fail", bundle);
    }

    public static void logOrderGenerateFail(String reason, String skuId, String source, String value, boolean hasDiscount, String originalDays, String originalPeriod) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "order_generate_fail");
        bundle.putString("cause", reason);
        bundle.putInt("state", hasDiscount ? 1 : 0);
        bundle.putString("amount", skuId);
        bundle.putString("source", source);
        if (!TextUtils.isEmpty(value)) {
            bundle.putString("value", value);
        }
        bundle.putString("originalDays", originalDays);
        bundle.putString("originalPeriod", originalPeriod);
        AnalyticsReporter.logEvent("fail", bundle);
    }

    /**
     * Setup and request steps each have a plain "other" event and a matching "fail" event that
     * carries a cause.
     */
    public static void logIabSetup() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "iab_setup");
        AnalyticsReporter.logEvent("other", bundle);
    }

    public static void logIabSetupFail(String reason) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "iab_setup_fail");
        bundle.putString("cause", reason);
        AnalyticsReporter.logEvent("fail", bundle);
    }

    public static void logRequestSubId() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "request_sub_id");
        AnalyticsReporter.logEvent("other", bundle);
    }

    public static void logRequestServerConfigFail(String reason) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "request_server_config_fail");
        bundle.putString("cause", reason);
        AnalyticsReporter.logEvent("fail", bundle);
    }

    public static void logRequestSubPrice() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "request_sub_price");
        AnalyticsReporter.logEvent("other", bundle);
    }

    public static void logRequestGpConfigFail(String reason) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "request_gp_config_fail");
        bundle.putString("cause", reason);
        AnalyticsReporter.logEvent("fail", bundle);
    }

    /**
     * Restore events use the billing_page name, not the guide or entrance page names.
     */
    public static void logRestoreClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "billing_page");
        bundle.putString("btn", "restore");
        AnalyticsReporter.logEvent("click", bundle);
    }

    public static void logRestoreSuccess() {
        Bundle bundle = new Bundle();
        bundle.putString("event", "billing_restore_suc");
        AnalyticsReporter.logEvent("success", bundle);
    }

    public static void logRestoreFail(String reason) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "billing_restore_fail");
        bundle.putString("cause", reason);
        AnalyticsReporter.logEvent("fail", bundle);
    }

    /**
     * Logged under "other" with only the source of the ad request.
     */
    public static void logAdsCannotShow(String source) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "ads_cannot_show");
        bundle.putString("source", source);
        AnalyticsReporter.logEvent("other", bundle);
    }

    /**
     * The reason is stored under the "source" key here, while the other failure events use
     * "cause".
     */
    public static void logSubscriptionVerifyFail(String reason) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "subscription_verify_fail");
        bundle.putString("source", reason);
        AnalyticsReporter.logEvent("fail", bundle);
    }

    /**
     * Sale entrance events carry no source or discount state.
     */
    public static void logSaleEntranceShow() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "billing_sale_entrance_page");
        AnalyticsReporter.logEvent("show", bundle);
    }

    public static void logSaleEntranceClick() {
        Bundle bundle = new Bundle();
        bundle.putString("page", "billing_sale_entrance_page");
        bundle.putString("btn", "entrance_click");
        AnalyticsReporter.logEvent("click", bundle);
    }

    /**
     * duration is an int whose unit the caller chooses. cause is only added when state is false,
     * so logQuerySkuIdTime(350, true, "x") produces no cause key.
     */
    public static void logQuerySkuIdTime(int duration, boolean state, String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "query_sku_id_time");
        bundle.putInt("duration", duration);
        bundle.putBoolean("state", state);
        if (!state) {
            bundle.putString("cause", cause);
        }
        AnalyticsReporter.logEvent("other", bundle);
    }

    /**
     * Same shape as logQuerySkuIdTime, under the query_sku_detail_time event name.
     */
    public static void logQuerySkuDetailTime(int duration, boolean state, String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("event", "query_sku_detail_time");
        bundle.putInt("duration", duration);
        bundle.putBoolean("state", state);
        if (!state) {
            bundle.putString("cause", cause);
        }
        AnalyticsReporter.logEvent("other", bundle);
    }

}
