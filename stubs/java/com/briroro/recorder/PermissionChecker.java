package com.briroro.recorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.fenix.videoeditor.screenrecorder.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the update check of the maker's cloud SDK. Once, in the background, it asks the
 * maker's backend which version is current for each prompt type (0 the update prompt at start,
 * 1 the prompt on Home): GET {base}/api/update/check?pkg=..&versionCode=.. answering
 * {"versionCode":N,"minVersionCode":M}, the latest version for both types, forced below M. The system
 * property "fenix.update.base" points it at a local stand-in server. With no answer no prompt is needed.
 */
public class PermissionChecker {
    private static final String DEFAULT_BASE = "https://account.example";
    private static PermissionChecker instance;

    public interface PermissionCheckCallback {
        void onConfirm(boolean notAny);

        void onCancel(boolean cancel);
    }

    public interface Callback {
        void onResult(boolean granted);

        void onRecheck(boolean granted);
    }

    private static class Prompt {
        int versionCode;
        boolean force;
    }

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> waiting = new ArrayList<>();
    private final SparseArray<Prompt> prompts = new SparseArray<>();
    private boolean started;
    private boolean ready;

    private PermissionChecker(Context context) {
        Context c = context.getApplicationContext();
        appContext = c != null ? c : context;
    }

    public static synchronized PermissionChecker getInstance(Context context) {
        if (instance == null) {
            instance = new PermissionChecker(context);
        }
        return instance;
    }

    /** Runs the task on the main thread once the check has answered (or failed). */
    public synchronized void init(Runnable task) {
        if (ready) {
            mainHandler.post(task);
            return;
        }
        waiting.add(task);
        if (!started) {
            started = true;
            new Thread(this::fetch, "update-check").start();
        }
    }

    public void runWhenReady(Runnable task) {
        init(task);
    }

    private void fetch() {
        try {
            String base = System.getProperty("fenix.update.base", DEFAULT_BASE);
            URL url = new URL(base.replaceAll("/+$", "") + "/api/update/check?pkg=" + Uri.encode(appContext.getPackageName())
                    + "&versionCode=" + installedVersion());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() / 100 == 2) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
                JSONObject answer = new JSONObject(out.toString("UTF-8"));
                Prompt prompt = new Prompt();
                prompt.versionCode = answer.optInt("versionCode");
                prompt.force = answer.optInt("minVersionCode") > installedVersion();
                synchronized (this) {
                    prompts.put(0, prompt);
                    prompts.put(1, prompt);
                }
            }
            connection.disconnect();
        } catch (Exception e) {
            Logger.w("PermissionChecker", "update check failed: " + e);
        }
        List<Runnable> tasks;
        synchronized (this) {
            ready = true;
            tasks = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable task : tasks) {
            mainHandler.post(task);
        }
    }

    @SuppressWarnings("deprecation")
    private int installedVersion() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** A newer version than the installed one is offered for this prompt type. */
    public synchronized boolean needUpdate(Context context, int type) {
        Prompt prompt = prompts.get(type);
        return prompt != null && prompt.versionCode > installedVersion();
    }

    public boolean needsRequest(Context context, int type) {
        return needUpdate(context, type);
    }

    /** Asks the user to update; confirming opens the store page. A forced update can't be put off. */
    public void showUpdateDialog(Context context, PermissionCheckCallback callback) {
        final boolean force;
        synchronized (this) {
            Prompt prompt = prompts.get(0);
            force = prompt != null && prompt.force;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.fenix_update)
                .setCancelable(false)
                .setPositiveButton(R.string.fenix_update, (dialog, which) -> {
                    openStore(context);
                    callback.onConfirm(false);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.onCancel(force))
                .show();
    }

    public void request(Activity activity, Callback callback) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.fenix_update)
                .setPositiveButton(R.string.fenix_update, (dialog, which) -> {
                    openStore(activity);
                    callback.onResult(true);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.onResult(false))
                .show();
    }

    private static void openStore(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + context.getPackageName()));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Logger.w("PermissionChecker", "no store app");
        }
    }

    /** Every permission the package asks for is held, as the package manager answers. */
    public static boolean hasRequiredPermissions(PackageInfo packageInfo) {
        if (packageInfo.requestedPermissions == null) {
            return true;
        }
        PackageManager manager = FenixRecorderApplication.getAppContext().getPackageManager();
        for (String permission : packageInfo.requestedPermissions) {
            if (manager.checkPermission(permission, packageInfo.packageName) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
