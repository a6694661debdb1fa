/*
 * Same as ProductSkuDetails: parses JSON as type subs and sets months to 0.
 */
package com.briroro.recorder;

import org.json.JSONException;

public class SubscriptionSkuDetails extends SkuDetails {
    public SubscriptionSkuDetails(String json) throws JSONException {
        super(json);
        setMonths(0);
    }
}
