/*
 * Parsed view of one store SKU JSON object. The JSON-derived fields are final; the purchase token
 * and time, month count, converted price and priority are mutable and set by callers. Missing keys
 * become empty strings or 0 through optString and optLong, while malformed JSON makes the
 * constructor throw JSONException. parsePeriodMonths turns period codes into month counts.
 */
package com.briroro.recorder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    /**
     * Not read from the JSON: the one-argument constructor sets it to subs.
     */
    private String skuType;

    private final String productId;
    private final String type;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final String title;
    private final String description;
    /**
     * The raw JSON text, kept so toString can print it.
     */
    private final String json;
    private final String subscriptionPeriod;
    private final String freeTrialPeriod;
    private final String introductoryPrice;
    /**
     * Kept as the JSON string, unlike priceAmountMicros, which is parsed as a long.
     */
    private final String introductoryPriceAmountMicros;
    private final String introductoryPricePeriod;
    private final String introductoryPriceCycles;

    private String purchaseToken;

    private long purchaseTime;

    private int months;

    private String convertPrice;
    private long convertPriceAmountMicros;
    private int priority;

    public int getMonths() {
        return months;
    }

    public void setMonths(int months) {
        this.months = months;
    }

    /**
     * Treats every item as a subscription; ProductSkuDetails and SubscriptionSkuDetails both go
     * through this constructor.
     */
    public SkuDetails(String itemInfo) throws JSONException {
        this("subs", itemInfo);
    }

    public SkuDetails(String skuType, String jsonSkuDetails) throws JSONException {
        this.skuType = skuType;
        this.json = jsonSkuDetails;
        JSONObject object = new JSONObject(this.json);
        productId = object.optString("productId");
        type = object.optString("type");
        price = object.optString("price");
        // optLong gives 0 when the key is missing or cannot be read as a number.
        priceAmountMicros = object.optLong("price_amount_micros");
        priceCurrencyCode = object.optString("price_currency_code");
        title = object.optString("title");
        description = object.optString("description");
        subscriptionPeriod = object.optString("subscriptionPeriod");
        freeTrialPeriod = object.optString("freeTrialPeriod");
        introductoryPrice = object.optString("introductoryPrice");
        introductoryPriceAmountMicros = object.optString("introductoryPriceAmountMicros");
        introductoryPricePeriod = object.optString("introductoryPricePeriod");
        introductoryPriceCycles = object.optString("introductoryPriceCycles");
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    public String getFreeTrialPeriod() {
        return freeTrialPeriod;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public void setPurchaseToken(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public void setPurchaseTime(long purchaseTime) {
        this.purchaseTime = purchaseTime;
    }

    private static Map<String, Integer> PERIOD_MONTHS;

    /**
     * Recognizes fixed codes only: P1M gives 1, P3M 3, P6M 6 and P1Y 12. Anything else, including
     * null or P2M, gives 0. The map is built on the first call.
     */
    public static int parsePeriodMonths(String subscriptionPeriod) {
        if (PERIOD_MONTHS == null) {
            PERIOD_MONTHS = new HashMap<>();
            PERIOD_MONTHS.put("P1M", 1);
            PERIOD_MONTHS.put("P3M", 3);
            PERIOD_MONTHS.put("P6M", 6);
            PERIOD_MONTHS.put("P1Y", 12);
        }

        if (PERIOD_MONTHS.containsKey(subscriptionPeriod)) {
            return PERIOD_MONTHS.get(subscriptionPeriod);
        }

        return 0;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }

    /** The price of the SKU this one converts to, shown beside its own. */
    public void setConvertPrice(String convertPrice) {
        this.convertPrice = convertPrice;
    }

    public void setConvertPriceAmountMicros(long convertPriceAmountMicros) {
        this.convertPriceAmountMicros = convertPriceAmountMicros;
    }

    /** Display order among the offered SKUs. */
    public void setPriority(int priority) {
        this.priority = priority;
    }
}
