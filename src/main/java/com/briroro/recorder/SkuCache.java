/*
 * In-memory lookup of SkuDetails keyed by product id and of Purchase keyed by SKU id, filled by
 * callers in the same package. Putting an entry with an id that is already present replaces the
 * earlier one.
 */
package com.briroro.recorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SkuCache {

    Map<String, SkuDetails> skuDetailsMap = new HashMap<>();
    Map<String, Purchase> purchaseMap = new HashMap<>();

    SkuCache() {

    }

    /**
     * 获取skuId对应的SkuDetails。没有则返回null
     */
    public SkuDetails getSkuDetails(String skuId) {
        return skuDetailsMap.get(skuId);
    }

    /**
     * 获取skuId对应的Purchase。没有则返回null
     */
    public Purchase getPurchase(String skuId) {
        return purchaseMap.get(skuId);
    }

    public boolean hasSkuDetails(String skuId) {
        return skuDetailsMap.containsKey(skuId);
    }

    /**
     * Collects the SKU ids of purchases whose item type equals the given type. The order follows
     * HashMap iteration, which is unspecified, and the list is empty when nothing matches.
     */
    List<String> listIdsOfType(String type) {
        List<String> types = new ArrayList<>();
        for (Purchase purchase : purchaseMap.values()) {
            if (purchase.getItemType().equals(type)) {
                types.add(purchase.getSku());
            }
        }
        return types;
    }

    void putSkuDetails(SkuDetails skuDetails) {
        skuDetailsMap.put(skuDetails.getProductId(), skuDetails);
    }

    void putPurchase(Purchase purchase) {
        purchaseMap.put(purchase.getSku(), purchase);
    }
}
