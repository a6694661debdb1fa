/*
 * Static front for analytics: init stores the shared EventTracker, and every reporting method then
 * forwards its event to it as JSON, so init must run before any report. Caught crashes go instead
 * to the Bugly crash-report library, posted through ThreadUtils.
 */
package com.briroro.recorder;

import android.content.Context;
import android.os.Bundle;

import com.tencent.bugly.crashreport.CrashReport;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsReporter {

    /**
     * Null until init runs; reportAppOpen and logEvent dereference it.
     */
    private static EventTracker tracker;

    /**
     * Initializes the tracker once; it has to run before any event is reported.
     */
    public static void init(Context context) {
        if (tracker == null) {
            tracker = EventTracker.getInstance(context);
        }
    }

    /**
     * Reports a daily active event and the app start.
     */
    public static void reportAppOpen() {
        reportDau();
        tracker.reportStart();
    }

    private static void reportDau() {
        Bundle bundle = new Bundle();
        bundle.putString("pkg", FenixRecorderApplication.getAppContext().getPackageName());
        logEvent("dau", bundle);
    }

    public static void reportCrash(final Throwable e) {
        // Defers posting to ThreadUtils.execute instead of doing it inside this call.
        ThreadUtils.execute(() -> postCrash(e));
    }

    private static void postCrash(Throwable e) {
        CrashReport.postCatchedException(e);
    }

    public static void logEvent(String event, Bundle params) {
        JSONObject put = new JSONObject();

        // Copies each Bundle entry into the JSON object; putOpt skips null values, and a value
        // JSON rejects is logged while the remaining keys are still copied.
        for (String key : params.keySet()) {
            try {
                put.putOpt(key, params.get(key));
            } catch (JSONException e) {
                Logger.logError("report error", e);
            }
        }

        tracker.reportEvent(event, put);
    }

}
