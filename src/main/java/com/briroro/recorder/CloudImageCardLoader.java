/*
 * Turns the JSON string in PipeManager pipe slot 8 into TYPE_CLOUD_IMAGE list items. It reads the
 * "image" array and drops entries whose isShow is false or whose required fields are missing. It
 * also drops ad entries for subscribers while the premium feature is on, and entries whose
 * describe() hash is not visible in AppSettings. Each kept item is registered with
 * HomeStatsReporter so that its later "show" event can be logged once. The method returns null
 * rather than an empty list when nothing survives.
 */
package com.briroro.recorder;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudImageCardLoader {

    /**
     * Parsed form of one "image" entry; CardInfoLoader reads location to place the card, 0 at the
     * front and any other value at the end.
     */
    public static class ImageCardData {
        public String thumbUrl;
        public int location;
        public boolean canDelete;
        public String action;
        public String installAppId;
        public boolean isAd;
        /**
         * The text built here is MD5-hashed into the AppSettings visibility key, so changing a
         * label (note "isCanDelete" and "installApp" differ from the field names), the field order
         * or any value produces a new key for that card.
         */
        public String describe() {
            StringBuilder builder = new StringBuilder();
            builder.append("thumbUrl:").append(thumbUrl).append(", ")
                    .append("location:").append(location).append(", ")
                    .append("isCanDelete:").append(canDelete).append(", ")
                    .append("installApp:").append(installAppId).append(", ")
                    .append("isAd:").append(isAd).append(", ")
                    .append("action:").append(action);
            return builder.toString();
        }

        @Override
        public String toString() {
            return describe();
        }
    }

    public ArrayList<ListItem> loadImageCards(Context context) {
        PipeManager pipeManager = PipeManager.getInstance(context);

        String value = pipeManager.getPipeValue(8);
        Logger.debug("CloudImageCard", "data pipe:" + value);
        // A null or empty pipe value yields null; CardInfoLoader treats null as "no image cards".
        if (TextUtils.isEmpty(value)) {
            return null;
        }

        JSONArray cloudArray = null;
        JSONObject cloudObj;
        // Malformed JSON, or an "image" key that is missing or not an array, throws here and
        // leaves cloudArray null, which returns null below.
        try {
            cloudObj = new JSONObject(value);
            cloudArray = cloudObj.getJSONArray("image");
        } catch (JSONException e) {
            // ignore
        }
        if (cloudArray == null) {
            return null;
        }

        int length = cloudArray.length();
        // items is created lazily, so an empty array or one whose entries are all filtered out
        // also returns null.
        ArrayList<ListItem> items = null;
        if (length > 0) {
            for (int i = 0; i < length; ++i) {
                try {
                    JSONObject cloud = cloudArray.getJSONObject(i);
                    // getBoolean throws JSONException when the key is missing; the catch at the
                    // bottom skips only that entry and the loop goes on.
                    boolean isShow = cloud.getBoolean("isShow");
                    Logger.debug("CloudImageCard", "get image card data isShow:" + isShow);
                    if (!isShow) {
                        continue;
                    }

                    // action, thumbUrl, location and isCanDelete are required. installAppid is
                    // optional and becomes "" through optString when absent, and isAd defaults to
                    // false.
                    String action = cloud.getString("action");
                    String thumbUrl = cloud.getString("thumbUrl");
                    int location = cloud.getInt("location");
                    boolean isCanDelete = cloud.getBoolean("isCanDelete");
                    String installAppId = cloud.optString("installAppid");
                    boolean isAd = cloud.optBoolean("isAd", false);

                    ImageCardData data = new ImageCardData();
                    data.thumbUrl = thumbUrl;
                    data.location = location;
                    data.canDelete = isCanDelete;
                    data.action = action;
                    data.installAppId = installAppId;
                    data.isAd = isAd;

                    // premium support
                    boolean showAd = true;
                    // An ad is hidden only when all three hold: the premium gate is on, the entry
                    // is an ad, and the user is subscribed. Each hidden ad logs one "banner"
                    // cannot-show event.
                    if (PremiumGate.isPremiumFeatureEnabled() && data.isAd) {
                        boolean isPremium = PremiumConfig.getInstance(context).isSubscribed();
                        if (isPremium) {
                            showAd = false;
                            Analytics2.logAdsCannotShow("banner");
                        }
                    }
                    if (showAd) {
                        // The visibility key depends on every field, for example location 0 versus
                        // 1 for the same thumbUrl gives two different keys.
                        String key = SignatureUtil.hashMd5(data.describe());
                        boolean isVisible = AppSettings.getInstance(context).isCardVisible(key);
                        if (isVisible) {
                            if (items == null) {
                                items = new ArrayList<>();
                            }
                            ListItem item = new ListItem();
                            item.setType(ListItem.TYPE_CLOUD_IMAGE);
                            item.setData(data);
                            items.add(item);

                            // The action string becomes the pending value; HomeStatsReporter logs
                            // a show only for non-empty values, so an entry with an empty action
                            // is never reported.
                            HomeStatsReporter.putPending(item, data.action);
                        }
                    }
                } catch (JSONException e) {
                    continue;
                }
            }
        }
        return items;
    }
}
