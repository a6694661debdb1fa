package com.briroro.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.fenix.videoeditor.screenrecorder.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The update check of the maker's backend: asks the server for the latest version of this app,
 * then compares it with the installed one. The base URL comes from the system property
 * fenix.api.base (the maker's backend).
 */
public class AppUpdateChecker {
    private static AppUpdateChecker instance;

    private final Context context;
    private int latestVersionCode;
    private int minVersionCode;
    private String updateUrl;

    private AppUpdateChecker(Context context) {
        this.context = context;
    }

    public static synchronized AppUpdateChecker getInstance(Context context) {
        if (instance == null) {
            instance = new AppUpdateChecker(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Fetches the latest version in the background; onDone runs on the main thread either way.
     */
    public void checkUpdate(Runnable onDone) {
        new Thread(() -> {
            try {
                String base = System.getProperty("fenix.api.base", "https://content.example");
                URL url = new URL(base.replaceAll("/+$", "") + "/api/update/check?pkg=" + Uri.encode(context.getPackageName()));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                try (InputStream in = conn.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                    }
                    JSONObject json = new JSONObject(out.toString("UTF-8"));
                    latestVersionCode = json.optInt("versionCode");
                    minVersionCode = json.optInt("minVersionCode");
                    updateUrl = json.optString("url", null);
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                Logger.log("AppUpdateChecker", "check update failed: " + e);
            }
            new Handler(Looper.getMainLooper()).post(onDone);
        }).start();
    }

    /**
     * Type 0 asks whether an update is forced (installed below the minimum version); any other
     * type asks whether a newer version exists.
     */
    public boolean checkVersion(Context context, int type) {
        int installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return type == 0 ? installed < minVersionCode : installed < latestVersionCode;
    }

    /**
     * Opens the update page given by the server, or the store page of this app.
     */
    public void startUpdate(Activity activity, Runnable onStarted) {
        if (activity == null) {
            return;
        }
        String target = updateUrl != null ? updateUrl : "market://details?id=" + activity.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(activity, R.string.fenix_no_install_app_store, Toast.LENGTH_SHORT).show();
            return;
        }
        if (onStarted != null) {
            onStarted.run();
        }
    }
}
