/*
 * Reports consent screen views and clicks as a small JSON object sent under the gdpr_csrc event
 * through AppInfoUtils. The page goes in pgt, the action in act (sh from reportShown, cl from
 * reportClick) and a click's value in vt. Any exception while building or sending is caught and
 * dropped, so callers never see a failure.
 */
package com.briroro.recorder;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class GdprEventReporter {
    public static void reportShown(Context context, String page) {
        try {
            JSONObject json = new JSONObject();
            json.put("pgt", page);
            json.put("act", "sh");
            sendEvent(context, "gdpr_csrc", json);
        } catch (JSONException e) {
        }
    }

    public static void reportClick(Context context, String page, String value) {
        try {
            JSONObject json = new JSONObject();
            json.put("pgt", page);
            json.put("vt", value);
            json.put("act", "cl");
            sendEvent(context, "gdpr_csrc", json);
        } catch (JSONException e) {
        }
    }

    private static void sendEvent(Context context, String event, JSONObject json) {
        try {
            AppInfoUtils.reportGdprEvent(context, event, json);
        } catch (Exception e) {
        }
    }
}
