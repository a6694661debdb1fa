package com.briroro.recorder;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the maker's cloud "BaseLibrary" SDK (app info, tokens, event reports). Reports are
 * POSTed as JSON to the maker's report API; the system property "fenix.report.base" points it at
 * a local stand-in server (the configured apiUrl otherwise).
 */
public final class AppInfoUtils {
    private static final String TAG = "AppInfoUtils";
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();
    private static volatile CloudConfigBuilder config;

    private AppInfoUtils() {
    }

    /** The SDK's settings, filled in by the application at start. */
    public static class CloudConfigBuilder {
        public Context context;
        public boolean debug;
        public String env;
        public String baseUrl;
        public String apiUrl;
        public boolean crashEnabled;
        public boolean analyticsEnabled;
    }

    public static void init(CloudConfigBuilder builder) {
        config = builder;
    }

    /** The SDK's config server, as the application configured it. */
    static String configBase() {
        CloudConfigBuilder c = config;
        return c == null ? null : c.baseUrl;
    }

    static String reportBase() {
        CloudConfigBuilder c = config;
        return System.getProperty("fenix.report.base", c == null ? null : c.apiUrl);
    }

    /** The device's locale code, e.g. "en_US". */
    public static String getLocaleCode(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return (locale == null ? Locale.getDefault() : locale).toString();
    }

    public static String getLc(Context context) {
        return getLocaleCode(context);
    }

    /** This install's token, made once and kept. */
    public static synchronized String getToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("sp_cloud_sdk", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }

    public static void reportAlive(Context context) {
        reportEvent(context, "alive", new JSONObject());
    }

    public static void reportStart(Context context) {
        reportEvent(context, "start", new JSONObject());
    }

    public static void reportValue(Context context, String key, String value) {
        JSONObject data = new JSONObject();
        try {
            data.put(key, value);
        } catch (JSONException e) {
            Logger.warn(TAG, "value " + key + ": " + e);
        }
        reportEvent(context, "value", data);
    }

    public static void reportEvent(Context context, String key, JSONObject data) {
        post(context, "/event", key, data);
    }

    public static void reportGdprEvent(Context context, String key, JSONObject data) {
        post(context, "/gdpr", key, data);
    }

    private static void post(Context context, String path, String key, JSONObject data) {
        final String base = reportBase();
        if (base == null) {
            Logger.warn(TAG, "not initialised, dropped " + key);
            return;
        }
        final JSONObject body = new JSONObject();
        try {
            body.put("key", key);
            body.put("data", data);
            body.put("tk", getToken(context));
            body.put("lc", getLocaleCode(context));
            body.put("pkg", context.getPackageName());
        } catch (JSONException e) {
            Logger.warn(TAG, "report " + key + ": " + e);
            return;
        }
        SENDER.execute(() -> send(base + path, body));
    }

    private static void send(String url, JSONObject body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            Logger.log(TAG, "report " + url + " -> " + code);
        } catch (IOException e) {
            Logger.warn(TAG, "report " + url + " failed: " + e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
