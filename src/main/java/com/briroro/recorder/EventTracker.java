/*
 * Singleton that sends analytics through AppInfoUtils. The instance methods hand alive, start,
 * signature and named events to ThreadUtils.execute, while the static helpers build a small JSON
 * payload and go through reportEvent. reportReferrer calls AppInfoUtils directly on the caller's
 * thread with the caller's application context. The other sends use the application context from
 * FenixRecorderApplication, and the constructor keeps no context.
 */
package com.briroro.recorder;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class EventTracker {

    private static final String TAG = "aaw";

    private static EventTracker instance;

    private EventTracker(Context context) {

    }

    public static EventTracker getInstance(Context context) {
        // Locks on every call; the first caller's context creates the instance, and later contexts
        // are ignored.
        synchronized (EventTracker.class) {
            if (instance == null) {
                instance = new EventTracker(context);
            }
        }

        return instance;
    }

    public void reportAlive() {
        // Defers the send to ThreadUtils.execute; the public report methods return without waiting
        // for it.
        ThreadUtils.execute(EventTracker::sendAlive);
    }

    private static void sendAlive() {
        AppInfoUtils.reportAlive(FenixRecorderApplication.getAppContext());
        Logger.log(TAG, "report FenixRecorder alive()");
    }

    public void reportStart() {
        ThreadUtils.execute(EventTracker::sendStart);
    }

    private static void sendStart() {
        Context context = FenixRecorderApplication.getAppContext();
        AppInfoUtils.reportStart(context);
        Logger.log(TAG, "report FenixRecorder start()");
    }

    public void reportSign(final String sign) {
        ThreadUtils.execute(() -> sendSign(sign));
    }

    private static void sendSign(String sign) {
        AppInfoUtils.reportValue(FenixRecorderApplication.getAppContext(), "sign", sign);
        Logger.log(TAG, "report sign" + sign);
    }

    public void reportEvent(String key, JSONObject data) {
        ThreadUtils.execute(() -> sendEvent(key, data));
    }

    private static void sendEvent(String key, JSONObject data) {
        AppInfoUtils.reportEvent(FenixRecorderApplication.getAppContext(), key, data);
        Logger.log(TAG, "report event, key: " + key + ", data: " + data);
    }

    /**
     * Runs synchronously on the calling thread, unlike the other reports; "r" holds the referrer
     * and "r_t" the send time in ms.
     */
    public void reportReferrer(Context context, String referrer) {
        JSONObject infosData = new JSONObject();
        try {
            infosData.put("r", referrer);
            infosData.put("r_t", System.currentTimeMillis());
            AppInfoUtils.reportEvent(context.getApplicationContext(), "install_referrer", infosData);
        } catch (JSONException e) {
            if (AppConfig.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    public static void reportStartRecord(String from) {
        reportRecord("start_record", from);
    }

    public static void reportStopRecord(String from) {
        reportRecord("stop_record", from);
    }

    public static void reportFloatingShow() {
        report("floating_show", "from", "float_window");
    }

    /** open: the tap opened the floating menu (false: it closed it). */
    public static void reportLogoClick(boolean open) {
        report("floating_logo_click", "open", open);
    }

    public static void reportStopRecordByError(String type) {
        report("stop_record_by_error", "type", type);
    }

    public static void reportRecordDuration(long elapsedMs) {
        // Milliseconds are truncated to whole seconds, so 5999 ms reports 5.
        report("record_duration", "duration", elapsedMs / 1000);
    }

    /** A finished recording: its file name and length in seconds. */
    public static void reportRunningApps(Context context, String path, long elapsedMs) {
        JSONObject data = new JSONObject();
        try {
            // Only the last path segment is sent, so "dir/clip.mp4" gives "clip.mp4".
            data.put("file", new java.io.File(path).getName());
            data.put("duration", elapsedMs / 1000);
        } catch (JSONException ignored) {
        }
        getInstance(context).reportEvent("record_finished", data);
    }

    /**
     * Shared by the single-field reports; it resolves the singleton itself, so these static
     * helpers work without a prior getInstance call.
     */
    private static void report(String key, String name, Object value) {
        JSONObject data = new JSONObject();
        try {
            // put fails only for invalid values such as a non-finite double, and the empty payload
            // is still sent.
            data.put(name, value);
        } catch (JSONException ignored) {
        }
        getInstance(FenixRecorderApplication.getAppContext()).reportEvent(key, data);
    }

    /** "from" names the button or gesture that started or stopped the recording. */
    private static void reportRecord(String key, String from) {
        JSONObject data = new JSONObject();
        try {
            data.put("from", from);
        } catch (JSONException ignored) {
        }
        getInstance(FenixRecorderApplication.getAppContext()).reportEvent(key, data);
    }
}
