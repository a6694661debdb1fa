/*
 * Gson model wrapping one SubscriberSnippet per subscription entry.
 */
package com.briroro.recorder;

import com.google.gson.annotations.SerializedName;

public class SubscriptionItem {

    @SerializedName("subscriberSnippet")
    public SubscriberSnippet subscriberSnippet;
}
