/*
 * Process-wide holder for resources loaded from a downloaded theme package; they are built on a
 * background task and then reported to a one-time callback and to registered listeners. init must
 * run first, and it keeps the application context that loading, useDefaultTheme and the resource
 * getters read. applyTheme resolves a path under the theme directory, takes the package name from
 * the archive or from a JSON body, and builds a Resources over an AssetManager pointed at that
 * file. useDefaultTheme instead switches back to the app's own resources and resets the stored
 * theme settings. The resource getters read the app context's resources, not the loaded theme's.
 */
package com.briroro.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.fenix.videoeditor.screenrecorder.R;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class ThemeManager {
    /** 主题包内资源 Resources */
    private Resources resources;
    /** 主题包 package */
    private String packageName;
    /** Running context */
    private Context context;
    /** 是否正在使用默认主题 */
    private boolean usingDefault = false;

    /**
     * Created by the first addListener call and null until then; a listener already present by
     * equals is not added again.
     */
    private List<ThemeListener> listeners;

    /**
     * Written during the background load or by createResources, then read once when the load
     * completes to choose the failure message.
     */
    private String errorMessage = null;

    //===================
    // Theme Manager Loader
    //===================
    private ThemeManager() {
    }

    @SuppressLint("StaticFieldLeak")
    private static volatile ThemeManager instance;
    private static final Object instanceLock = new Object();

    public static ThemeManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new ThemeManager();
                }
            }
        }

        return instance;
    }

    /**
     * Throws NullPointerException for a null context; applyTheme's own check throws until this has
     * run.
     */
    public void init(Context context) {
        checkContext(context);
        this.context = context.getApplicationContext();
    }
    //===================
    // End of Theme Manager Loader
    //===================

    /** 应用某个主题 */
    @SuppressLint("StaticFieldLeak")
    public void applyTheme(String themePath, final ThemeCallback callback) {
        checkContext(context);

        Logger.log("ThemeMgr", "themePath: " + themePath);
        // An empty path returns without calling any callback.
        if (TextUtils.isEmpty(themePath)) {
            return;
        }
        AsyncTask<String, Integer, Resources> loader = new AsyncTask<String, Integer, Resources>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (callback != null) callback.onThemeLoadStart();
            }

            @Override
            protected Resources doInBackground(String... themePaths) {
                // Runs off the main thread; every path is passed on, but loading accepts exactly
                // one.
                return loadResources(themePaths);
            }

            @Override
            protected void onPostExecute(Resources resources) {
                applyResources(resources);
            }

            protected Resources loadResources(String... themePaths) {
                Resources resources = loadThemeResources(themePaths);

                return resources;
            }

            protected void applyResources(Resources resources) {
                super.onPostExecute(resources);
                // The field is replaced even with null, so a failed load drops any theme resources
                // loaded earlier.
                ThemeManager.this.resources = resources;
                // On success the order is: callback, then listeners, then the notification values.
                // getInteger reads the app context's resources, not the loaded theme's.
                if (ThemeManager.this.resources != null) {
                    if (callback != null) callback.onThemeLoadSuccess();
                    ThemeManager.this.notifyListeners();

                    ThemePrefs themePrefs = ThemePrefs.getInstance(ThemeManager.this.context);
                    themePrefs.setNotiStyle(getInteger(R.integer.fenix_theme_noti_style));
                    themePrefs.setNewNotiStyle(getInteger(R.integer.fenix_theme_is_new_noti_style));
                    themePrefs.setNotiBgAngle(getInteger(R.integer.fenix_theme_noti_bg_angle));
                    themePrefs.setNotiTopBgAngle(getInteger(R.integer.fenix_theme_noti_top_bg_angle));
                    themePrefs.setNotiBottomBgAngle(getInteger(R.integer.fenix_theme_noti_bottom_bg_angle));
                    themePrefs.setNotiBtnBgAngle(getInteger(R.integer.fenix_theme_noti_top_btn_bg_angle));
                } else {
                    // A failed load marks the default theme as in use while resources stays null,
                    // so isThemeReady returns false.
                    usingDefault = true;
                    // For example, a missing file reports theme_file_not_exist; with no recorded
                    // message, the fixed text is sent instead.
                    if (callback != null) callback.onThemeLoadFailed(TextUtils.isEmpty(errorMessage) ? "Failed to get res!" : errorMessage);
                }
                // Cleared so that a later load does not report this load's message.
                errorMessage = null;
            }
        };

        loader.execute(themePath);
    }

    /** 读取某个主题包的资源 */
    private Resources loadThemeResources(String[] themePath) {
        try {
            if (themePath.length == 1) {
                // The given path is relative to the theme directory, so blue/5.THEME resolves to
                // <theme dir>/blue/5.THEME.
                String downloadThemePath = ThemeStorage.getThemeDir(context) + File.separator + themePath[0];
                File apk = new File(downloadThemePath);
                if (!apk.exists()) {
                    Logger.log("ThemeMgr", "ThemePkgPath: " + downloadThemePath + ", File Not Exist!");
                    errorMessage = "theme_file_not_exist";
                    return null;
                } else {
                    PackageInfo info = context.getPackageManager().getPackageArchiveInfo(downloadThemePath, PackageManager.GET_ACTIVITIES);
                    // If the package manager cannot read the file as an archive, the file is
                    // parsed as JSON text and its package field gives the name; a parse failure
                    // reaches the catch below.
                    if(info != null && !TextUtils.isEmpty(info.packageName)) {
                        packageName = info.packageName;
                    } else {

                        String josnStr = ThemeStorage.readFile(downloadThemePath);
                        JSONObject themeObject = new JSONObject(josnStr);
                        packageName = themeObject.getString("package");
                    }
                    // The AssetManager is created reflectively and pointed at the theme file
                    // through addAssetPath, so resources can be looked up from it.
                    AssetManager assetManager = AssetManager.class.newInstance();
                    Method addAssetPath = assetManager.getClass().getMethod("addAssetPath", String.class);
                    addAssetPath.invoke(assetManager, downloadThemePath);

                    Resources superRes = context.getResources();

                    // Uses the app's current display metrics and configuration, so resource
                    // qualifiers resolve the same way as in the running app.
                    Resources resources = createResources(assetManager, superRes.getDisplayMetrics(), superRes.getConfiguration());

                    // The path is stored and the default flag cleared here, before applyResources
                    // checks whether the result is null.
                    ThemePrefs.getInstance(context).setCustomPath(themePath[0]);
                    usingDefault = false;
                    return resources;
                }
            } else {
                errorMessage = "invalid_param_length";
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("ThemeMgr", "EXCEPTION! : " + e.getMessage());
            errorMessage = "EXCEPTION! : " + e.getMessage();
            return null;
        }
    }

    /**
     * Returns null and records the message if construction throws.
     */
    public Resources createResources(AssetManager assetManager, DisplayMetrics metrics, Configuration configuration) {
        Resources resources = null;
        try {
            resources = new Resources(assetManager, metrics, configuration);
        } catch (Exception e) {
            errorMessage = e.getMessage();
            e.printStackTrace();
        }
        return resources;
    }

    public int getColor(int resid) {
        checkContext(context);
        return context.getResources().getColor(resid);
    }

    private void checkContext(Context context) {
        if (context == null) {
            throw new NullPointerException();
        }
    }

    /**
     * 主题是否有效可用
     */
    /* package */boolean isThemeReady() {
        // True only after a load has produced non-null resources; useDefaultTheme and failed loads
        // make it false.
        return !usingDefault && resources != null;
    }

    //================
    // 主题变化监听
    //================
    public void addListener(ThemeListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(ThemeListener listener) {
        if (this.listeners != null) {
            // Does nothing if no listener was ever added.
            listeners.remove(listener);
        }
    }

    public void notifyListeners() {
        if (listeners != null) {
            // Listeners are called in the order they were added, on the caller's thread;
            // applyTheme calls this from its completion step on the main thread.
            for (ThemeListener listener : listeners) {
                listener.onThemeChanged();
            }
        }
    }

    public void useDefaultTheme() {
        ThemePrefs prefs = ThemePrefs.getInstance(context);
        // Resets the stored path, theme name, version and notification settings to their defaults.
        prefs.setCustomPath("default_theme");
        prefs.setThemeName("OFFICAL_ORANGE");
        prefs.setThemeVersion(0);

        prefs.resetNotiStyle();
        prefs.setNotiBtnBgAngle(0);
        prefs.setNotiTopBgAngle(0);
        prefs.setNotiBottomBgAngle(0);
        prefs.setNotiBgAngle(0);

        usingDefault = true;
        // The app's own resources and package become the current ones and listeners are then
        // notified; no ThemeCallback is called.
        resources = context.getResources();
        packageName = context.getPackageName();

        notifyListeners();
    }

    //==============
    // Resources access
    //==============
    public int getInteger(int resid) {
        return context.getResources().getInteger(resid);
    }

    public Drawable getDrawable(int resid) {
        return android.support.v4.content.ContextCompat.getDrawable(context, resid);
    }


    public ColorStateList getColorStateList(int resid) {
        return android.support.v4.content.ContextCompat.getColorStateList(context, resid);
    }
}
