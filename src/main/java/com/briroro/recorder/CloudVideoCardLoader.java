/*
 * Parses a JSON config string into cloud video cards for the home list. loadCards reads a pipe
 * value and takes its "video" array. Each entry becomes a CloudVideoCardData wrapped in a
 * TYPE_CLOUD_VIDEO ListItem. Entries are dropped when they are not shown, when they are ads and
 * the premium gate is on for a subscribed user, or when AppSettings marks the MD5 of their
 * toString as not visible. CloudVideoViewHolder writes that same hash key when a card is deleted,
 * so both sides depend on the toString format.
 */
package com.briroro.recorder;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("Convert2Diamond")
public class CloudVideoCardLoader {

    public ArrayList<ListItem> loadCards(Context context) {
        String pipeline = PipeManager.getInstance(context).getPipeValue(8);
        Logger.log("CloudVideoCard", "data pipe:" + pipeline);
        // Empty or missing pipe data means no cards, and the caller gets null rather than an empty
        // list.
        if (TextUtils.isEmpty(pipeline)) {
            return null;
        }

        JSONArray videoArray = null;
        try {
            JSONObject root = new JSONObject(pipeline);
            videoArray = root.getJSONArray("video");
        } catch (JSONException e) {
            // Just ignore, data should be null
        }

        // A malformed root or a missing "video" array leaves videoArray null, which also yields
        // null.
        if (videoArray == null) {
            return null;
        }

        // Created lazily, so a result in which no entry survives the filters stays null instead of
        // becoming an empty list.
        ArrayList<ListItem> cards = null;
        int len = videoArray.length();

        if (len > 0) {
            for (int i = 0; i < len; i++) {

                try {
                    JSONObject video = videoArray.getJSONObject(i);

                    // getBoolean throws JSONException when "isShow" is missing. The catch at the
                    // end of the loop turns that into skipping only this entry.
                    boolean isShow = video.getBoolean("isShow");
                    Logger.log("CloudVideoCard", "get video card data isShow:"+isShow);
                    if (!isShow) {
                        continue;
                    }

                    // The keys read with get* are required, and a missing one skips the entry.
                    // installAppid and isAd are optional and default to an empty string and false.
                    String back = video.getString("action");
                    String thumbUrl = video.getString("thumbUrl");
                    String title = video.getString("title");
                    int location = video.getInt("location");
                    boolean canDelete = video.getBoolean("isCanDelete");
                    String installAppId = video.optString("installAppid");
                    boolean isAd = video.optBoolean("isAd", false);

                    CloudVideoCardData data = new CloudVideoCardData();
                    data.thumbUrl = thumbUrl;
                    data.title = title;
                    data.location = location;
                    data.canDelete = canDelete;
                    data.installAppId = installAppId;
                    data.action = back;
                    data.isAd = isAd;

                    // An ad entry is dropped only when both the premium gate is enabled and the
                    // user is subscribed. The drop is logged as a banner ad that could not show.
                    if (PremiumGate.isPremiumFeatureEnabled()) {
                        if (data.isAd) {
                            if (PremiumConfig.getInstance(context).isSubscribed()) {
                                BillingLogger.logAdsCannotShow("banner");
                                continue;
                            }
                        }
                    }

                    // The hash of toString identifies the card for its visibility flag. Changing
                    // any field value, or the toString format, produces a new key, so a card the
                    // user deleted would show again.
                    String md5 = SignatureUtil.hashMd5(data.toString());
                    if (!AppSettings.getInstance(context).isCardVisible(md5)) {
                        continue;
                    }
                    if (cards==null){
                        cards = new ArrayList<ListItem>();
                    }
                    ListItem item = new ListItem();
                    item.setType(ListItem.TYPE_CLOUD_VIDEO);
                    item.setData(data);
                    cards.add(item);
                    // Hands the item and its action to HomeStatsReporter for its pending stats.
                    HomeStatsReporter.putPending(item, data.action);
                } catch (JSONException e) {
                    // Ignore
                }
            }
        }
        return cards;
    }

    public static class CloudVideoCardData {
        public String thumbUrl;
        public String title;
        public int location;
        public boolean canDelete;
        public String installAppId;
        public String action;
        public boolean isAd;

        /**
         * The labels, field order and values here form the visibility key hashed by both the
         * loader and the view holder.
         */
        @Override
        public String toString() {
            return "thumbUrl:" + thumbUrl + ", title:" + title + ", location:" + location
                    + ", isCanDelete:" + canDelete + ", installApp:" + installAppId + ", isAd:" + isAd + ", action:" + action;
        }
    }
}
