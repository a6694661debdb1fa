/*
 * SkuDetails parsed from JSON with skuType subs and months set to 0.
 */
package com.briroro.recorder;

import org.json.JSONException;

public class ProductSkuDetails extends SkuDetails {

    public ProductSkuDetails(String json) throws JSONException {
        super(json);
        setMonths(0);
    }
}
