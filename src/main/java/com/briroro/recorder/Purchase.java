package com.briroro.recorder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase the billing service reports, read from its JSON ("productId", "purchaseState":
 * 0 purchased, 1 canceled, 2 pending).
 */
public class Purchase {
    private final String itemType;
    private final String json;
    private final String sku;
    /** The purchase state is "purchased". */
    public final boolean active;

    public Purchase(String itemType, String jsonPurchaseInfo) throws JSONException {
        this.itemType = itemType;
        this.json = jsonPurchaseInfo;
        JSONObject object = new JSONObject(jsonPurchaseInfo);
        this.sku = object.optString("productId");
        this.active = object.optInt("purchaseState", 0) == 0;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "Purchase(type:" + itemType + "):" + json;
    }
}
