/*
 * Tracks which placement led to installing a package. recordPlacement keeps a JSON array of pkg,
 * placement and time entries in InstallConfigPrefs, and reportActivation later looks up a
 * package's entry and logs an "install" event with its placement. Entries count only for two days
 * after they are recorded.
 */
package com.briroro.recorder;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstallReporter {
    // /////////////////////////////////////////////////////////////////////////////////////////////
    // INSTALL
    // /////////////////////////////////////////////////////////////////////////////////////////////
    public static void recordPlacement(Context context, String placement, String pkg) {
        String place = InstallConfigPrefs.getInstance(context).getPlacement();

        JSONArray oldInfo;
        try {
            // An empty or malformed stored string starts a fresh array.
            oldInfo = new JSONArray(place);
        } catch (JSONException e) {
            oldInfo = new JSONArray();
        }
        Logger.log("InstallReporter", placement + " info(before):" + place);
        // Walks backward so removing index i doesn't shift entries not yet visited; for example,
        // with entries for a (3 days old) and b (1 hour old) and pkg b, a is dropped as stale, b
        // is dropped as a duplicate, and the new b entry is appended.
        for (int i = oldInfo.length() - 1; i >= 0; i--) {
            JSONObject object;
            try {
                object = oldInfo.getJSONObject(i);
            } catch (JSONException e) {
                // Entries that aren't objects are skipped and kept.
                continue;
            }
            String p = object.optString("pkg", "");
            long t = object.optLong("time", 0);
            if (System.currentTimeMillis() - t > 172800000 || p.equalsIgnoreCase(pkg)) {//2d
                oldInfo.remove(i);
            }
        }
        JSONObject put = new JSONObject();
        try {
            put.put("pkg", pkg);
            put.put("placement", placement);
            put.put("time", System.currentTimeMillis());
            // The newest entry is always appended last.
            oldInfo.put(put);

        } catch (JSONException e) {
        }

        String info = oldInfo.toString();
        InstallConfigPrefs.getInstance(context).setPlacement(info);
        Logger.log("InstallReporter", placement + " info(after):" + info);

    }

    public static void reportActivation(Context context, String pkg) {
        // Null or empty package names are ignored.
        if (TextUtils.isEmpty(pkg)) {
            return;
        }
        JSONObject object = findRecord(context, pkg);
        if (object != null) {
            String placement = object.optString("placement");
            reportInstall(placement, pkg);

        }
    }

    private static JSONObject findRecord(Context context, String pkg) {
        String place = InstallConfigPrefs.getInstance(context).getPlacement();
        Logger.log("InstallReporter", " info:" + place + " want:" + pkg);
        JSONArray oldInfo;
        try {
            oldInfo = new JSONArray(place);
        } catch (JSONException e) {
            return null;
        }
        for (int i = 0; i < oldInfo.length(); i++) {
            JSONObject object;
            try {
                object = oldInfo.getJSONObject(i);
            } catch (JSONException e) {
                continue;
            }

            String p = object.optString("pkg", "");
            long t = object.optLong("time", 0);

            // Returns the first entry for the package, ignoring case, that is under two days old.
            if (p.equalsIgnoreCase(pkg) && System.currentTimeMillis() - t < 172800000) {//2d
                return object;
            }
        }

        return null;
    }

    private static void reportInstall(String source, String value) {
        // Nothing is logged when the entry's placement is missing or empty.
        if (TextUtils.isEmpty(source) || TextUtils.isEmpty(value)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("event", "install_activation");
        bundle.putString("source", source);
        bundle.putString("value", value);
        AnalyticsReporter.logEvent("install", bundle);
    }

}
