package com.briroro.recorder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of the live message channel (RemindClient): its type ("donation", ...), code, user
 * and content, the JSON text that DonationRequest builds.
 */
public class LiveMessage {
    private final String type;
    private final String code;
    private final String userId;
    private final String content;

    public LiveMessage(String type, String code, String userId, String content) {
        this.type = type;
        this.code = code;
        this.userId = userId;
        this.content = content;
    }

    /** Null when the text is not a message object. */
    public static LiveMessage parse(String text) {
        try {
            JSONObject json = new JSONObject(text);
            return new LiveMessage(json.optString("type"), json.optString("code"),
                    json.optString("userId"), json.optString("data"));
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    public String getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getUserId() {
        return userId;
    }

    public String getContent() {
        return content;
    }
}
