package com.briroro.recorder;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds the JSON text of a message sent on the live message channel (RemindClient). */
public class DonationRequest {
    private String type;
    private String code;
    private String data;
    private String userId;

    public DonationRequest setType(String type) {
        this.type = type;
        return this;
    }

    public DonationRequest setCode(String code) {
        this.code = code;
        return this;
    }

    public DonationRequest setData(String data) {
        this.data = data;
        return this;
    }

    public DonationRequest setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public String build() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", type).put("code", code).put("data", data).put("userId", userId);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString();
    }
}
