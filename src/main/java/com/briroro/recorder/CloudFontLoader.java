/*
 * Reads the JSON string stored in PipeManager slot 3 and turns its "font" array into CloudFontInfo
 * records, keeping the array order. An empty value, text that is not a JSON object, or a missing
 * or non-array "font" key all give null. Otherwise a list comes back, which may be empty. An entry
 * without a string name, a string url or a numeric textSize is skipped. An array element that is
 * not an object stops the parsing but keeps the entries read before it. Example:
 * {"font":[{"name":"A","url":"x","textSize":14}]} gives one record with name A and textSize 14.0.
 */
package com.briroro.recorder;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudFontLoader {

    private static final String TAG = "CloudFont";
    private static final String FIELD_FONTS = "font";
    private static final String FIELD_FONT_NAME = "name";
    private static final String FIELD_FONT_URL = "url";
    private static final String FIELD_FONT_TEXT_SIZE = "textSize";

    /**
     * One parsed entry. textSize is stored exactly as read, with no unit conversion.
     */
    public static class CloudFontInfo {
        /**
         * font 名称
         */
        public String name;

        /**
         * font 地址
         */
        public String url;

        public float textSize;

        @Override
        public String toString() {
            return "CloudFontInfo{" +
                    " name=" + name +
                    ", url=" + url +
                    ", textSize=" + textSize +
                    "}";
        }
    }

    /**
     * Callers must handle null as well as an empty list. Null means the value or the array was
     * unusable, while an empty list means the array was present but no entry was complete.
     */
    public static ArrayList<CloudFontInfo> loadCloudFonts(Context context) {
        ArrayList<CloudFontInfo> result = null;
        String cloudFontsJsonValue = PipeManager.getInstance(context).getPipeValue(3);
        // The raw value is logged before any check, so a null or empty value is logged too.
        Logger.log(TAG, cloudFontsJsonValue);

        if (TextUtils.isEmpty(cloudFontsJsonValue)) {
            return result;
        }

        try {
            JSONObject rootJson = new JSONObject(cloudFontsJsonValue);
            JSONArray fontJsonArray;
            try {
                // getJSONArray throws when the key is absent or is not an array, and that case
                // returns null rather than an empty list.
                fontJsonArray = rootJson.getJSONArray(FIELD_FONTS);
            } catch (JSONException e) {
                return result;
            }

            if (fontJsonArray != null) {
                result = new ArrayList<>();
                int length = fontJsonArray.length();
                try {
                    for (int i = 0; i < length; i++) {
                        // an unreadable entry ends the parsing, a bad field only skips the entry
                        JSONObject fontItem = fontJsonArray.getJSONObject(i);

                        String name;
                        String url;
                        float textSize;

                        try {
                            name = fontItem.getString(FIELD_FONT_NAME);
                        } catch (JSONException e) {
                            continue;
                        }
                        try {
                            url = fontItem.getString(FIELD_FONT_URL);
                        } catch (JSONException e) {
                            continue;
                        }
                        try {
                            // getDouble also accepts a numeric string such as "14". Any other
                            // value skips the whole entry.
                            textSize = (float) fontItem.getDouble(FIELD_FONT_TEXT_SIZE);
                        } catch (JSONException e) {
                            continue;
                        }

                        CloudFontInfo cloudFontInfo = new CloudFontInfo();
                        cloudFontInfo.name = name;
                        cloudFontInfo.url = url;
                        cloudFontInfo.textSize = textSize;

                        result.add(cloudFontInfo);
                    }
                } catch (JSONException e) {
                }
            }
        } catch (JSONException ex) {
        }
        // On a parse error partway through the array, the entries already added are still
        // returned.
        return result;
    }

}
