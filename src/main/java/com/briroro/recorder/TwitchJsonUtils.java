/*
 * Converts a GameItem to and from a JSON string holding "name" and "picture" fields. Both
 * directions return null instead of throwing on empty or malformed input.
 */
package com.briroro.recorder;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitchJsonUtils {

    public static String toJson(GameItem gameItem) {
        if (gameItem == null) {
            return null;
        }

        // Items with an empty or null name produce null, so no JSON is written without a name.
        if (!TextUtils.isEmpty(gameItem.gameName)) {
            final JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("name", gameItem.gameName);
                // A null thumbnailUrl makes org.json drop the "picture" key instead of writing
                // null.
                jsonObject.put("picture", gameItem.thumbnailUrl);
                Logger.log("twicategutl", "parse to string = " + jsonObject.toString());
                return jsonObject.toString();
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }

    public static GameItem fromJson(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            Logger.log("twicategutl", "twitch parse string is null");
            return null;
        }
        try {
            JSONObject json = new JSONObject(jsonString);
            // A missing "name" throws JSONException and the method returns null, while a missing
            // "picture" becomes an empty string through optString.
            String name = json.getString("name");
            String pic = json.optString("picture");
            return new GameItem(name, pic);
        } catch (JSONException e) {
            return null;
        }
    }
}
