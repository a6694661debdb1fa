/*
 * Static helpers that read device identity from Build, along with screen and display metrics,
 * memory, storage, network and power state. They also probe or open system features, several
 * through reflection on non-public framework members. Most lookups catch their failures and return
 * a fixed fallback such as 0, null, false, true or "none", while the app-ops checks declare the
 * reflection exceptions for the caller instead. Version strings come from the shared BuildProp
 * copy of build.prop, with readProperty as a reflective system-property fallback. isMix2 caches
 * its answer in a static field, and the real-size helpers consult it.
 */
package com.briroro.recorder;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Properties;

public class DeviceInfo {
    private static final String logTag = "zv";
    /**
     * Null until isMix2 first runs; after that it holds the answer.
     */
    private static Boolean mix2Cache = null;

    /**
     * Build.MODEL does not change while the process runs, so computing the comparison once cannot
     * go stale. Callers that race here would both store the same value.
     */
    public static boolean isMix2() {
        if (mix2Cache != null) {
            return mix2Cache.booleanValue();
        }
        // This is an exact comparison of the lower-cased model, so a model string with any extra
        // text does not match.
        if (Build.MODEL.toLowerCase().equals("mix 2")) {
            mix2Cache = true;
        } else {
            mix2Cache = false;
        }
        return mix2Cache.booleanValue();
    }

    /**
     * True when the manufacturer or board equals the vendor name ignoring case, or when the
     * lower-cased model contains the fixed series token. A null or empty model skips that last
     * test.
     */
    public static boolean isXiaomi() {
        boolean xiaomiVendor = "xiaomi".equalsIgnoreCase(Build.MANUFACTURER) || "xiaomi".equalsIgnoreCase(Build.BOARD);
        boolean redmiModel = !TextUtils.isEmpty(Build.MODEL) && Build.MODEL.toLowerCase().contains("redmi");
        if (xiaomiVendor || redmiModel) {
            return true;
        }
        return false;
    }

    public static boolean isOppo() {
        return "oppo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Reads the version-name key from the shared build.prop copy. Only if loading that file throws
     * does it ask getSystemProperty with an empty Properties, so the reflective lookup alone
     * decides there. A key that is simply absent from build.prop gives null without any fallback.
     */
    public static String getMiuiVersionName() {
        try {
            String prop = BuildProp.getInstance().getProperty("ro.miui.ui.version.name");
            Log.e(logTag, "get miui version code error, version : " + prop);
            return prop;
        } catch (Exception unused) {
            return getSystemProperty(new Properties(), "ro.miui.ui.version.name");
        }
    }

    public static boolean isMeizu() {
        return "meizu".equalsIgnoreCase(Build.MANUFACTURER) || "meizu".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isLenovo() {
        return "LENOVO".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isHuawei() {
        // Matches either the manufacturer or one of two brand names, ignoring case.
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER) || "HUAWEI".equalsIgnoreCase(Build.BRAND) || "HONOR".equalsIgnoreCase(Build.BRAND);
    }

    public static boolean isVivo() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Any exception while reading or comparing the build fields gives false.
     */
    public static boolean isOnePlus() {
        boolean oneplus = false;
        try {
            String manufacturer = Build.MANUFACTURER;
            String brand = Build.BRAND;
            if ("ONEPLUS".equalsIgnoreCase(manufacturer) || "ONEPLUS".equalsIgnoreCase(brand)) {
                oneplus = true;
            }
            return oneplus;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Case-insensitive substring match, so longer model names that contain the text also match; a
     * null model returns false.
     */
    public static boolean isZukZ1() {
        String model = Build.MODEL;
        return model != null && model.toLowerCase().contains("zuk z1");
    }

    public static boolean isZteC2016() {
        String model = Build.MODEL;
        return model != null && model.toLowerCase().contains("zte c2016");
    }

    /**
     * The whole model must equal the text, ignoring case.
     */
    public static boolean isAsusX00pd() {
        String model = Build.MODEL;
        return model != null && model.equalsIgnoreCase("ASUS_X00PD");
    }

    /**
     * Total RAM in bytes, taken from ActivityManager.MemoryInfo.totalMem through the
     * application-wide context.
     */
    public static long getTotalMemory() {
        ActivityManager activityManager = (ActivityManager) FenixRecorderApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

    /**
     * Reads the value of the hidden status_bar_height field of the internal dimen class, parses it
     * as a resource id and converts that dimension to pixels. A missing class or field, or any
     * other failure, prints the trace and returns 0.
     */
    public static int getStatusBarHeight(Context context) {
        try {
            Class<?> cls = Class.forName("com.android.internal.R$dimen");
            return context.getResources().getDimensionPixelSize(Integer.parseInt(cls.getField("status_bar_height").get(cls.newInstance()).toString()));
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * getMetrics reports the area available to the app, which can be smaller than the physical
     * display; the getReal helpers use getRealMetrics for the full display.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public static int getRealScreenWidth(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(displayMetrics);
        // In landscape (width greater than height) on the model isMix2 matches, a fixed 2160 is
        // returned instead of the measured width; every other case returns the measured width.
        return displayMetrics.widthPixels > displayMetrics.heightPixels ? isMix2() ? 2160 : displayMetrics.widthPixels : displayMetrics.widthPixels;
    }

    public static int getRealScreenHeight(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(displayMetrics);
        // Mirrors the width helper: when height exceeds width on that model, the height is forced
        // to 2160.
        return displayMetrics.heightPixels > displayMetrics.widthPixels ? isMix2() ? 2160 : displayMetrics.heightPixels : displayMetrics.heightPixels;
    }

    public static int dpToPx(Context context, float dp) {
        // Example: 3 dp at density 1.5 gives 4.5, which Math.round turns into 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Uses the passed context rather than the application context, and Display.getSize gives the
     * app's usable size rather than the full panel.
     */
    public static Point getDisplaySize(Context context) {
        Display defaultDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        return point;
    }

    public static Point getRealDisplaySize(Context context) {
        Display defaultDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        // API 17 and later have getRealSize. API 14 to 16 call the hidden getRawWidth and
        // getRawHeight by reflection, and a reflection failure leaves that coordinate at 0. Below
        // API 14 the point stays 0 by 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            defaultDisplay.getRealSize(point);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                point.x = ((Integer) Display.class.getMethod("getRawWidth", new Class[0]).invoke(defaultDisplay, new Object[0])).intValue();
                point.y = ((Integer) Display.class.getMethod("getRawHeight", new Class[0]).invoke(defaultDisplay, new Object[0])).intValue();
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e2) {
            } catch (NoSuchMethodException e3) {
            }
        }
        // On the model isMix2 matches, the longer side is replaced by 2160; when the sides are
        // equal, y is the one replaced.
        if (isMix2()) {
            if (point.x > point.y) {
                point.x = 2160;
            } else {
                point.y = 2160;
            }
        }
        return point;
    }

    // Asks AppOpsManager.checkOp through reflection whether the given op is allowed for this app.
    public static boolean isOpAllowed(Context context, int op) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // App ops exist from API 19, so older releases report every op as allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return true;
        }
        // Reflection errors are thrown to the caller, which is why canDrawOverlays and
        // canShowToastWindow declare them. Binder.getCallingUid gives this process's own uid when
        // it is not serving a binder call.
        Object systemService = context.getSystemService(Context.APP_OPS_SERVICE);
        // Every other mode counts as not allowed.
        return ((Integer) systemService.getClass().getMethod("checkOp", Integer.TYPE, Integer.TYPE, String.class).invoke(systemService, Integer.valueOf(op), Integer.valueOf(Binder.getCallingUid()), context.getPackageName())).intValue() == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * API 23 and later ask Settings.canDrawOverlays, API 21 and 22 query app op 24 through
     * isOpAllowed, and anything older returns true.
     */
    public static boolean canDrawOverlays(Context context) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return isOpAllowed(context, 24);
        }
        return true;
    }

    public static boolean canShowToastWindow(Context context) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Queries app op 45 with no version check of its own beyond the pre-API-19 shortcut in
        // isOpAllowed.
        return isOpAllowed(context, 45);
    }

    /**
     * Returns the incremental build string from the shared build.prop copy, or null when the key
     * is missing or loading throws; the exception is logged, not rethrown.
     */
    public static String getMiuiIncrementalVersion() {
        try {
            BuildProp buildProp = BuildProp.getInstance();
            String property = buildProp.getProperty("ro.build.version.incremental");
            Log.e(logTag, "get miui version incremental : " + property);
            if (property != null) {
                return property;
            }
        } catch (Exception e) {
            Log.e(logTag, Log.getStackTraceString(e));
        }
        return null;
    }

    public static void collapseStatusBar(Context context) {
        try {
            // API 16 and below expose collapse and later releases expose collapsePanels. A null
            // service, a missing method or a denied call lands in the catch, which only prints the
            // trace.
            Object systemService = context.getSystemService("statusbar");
            (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN ? systemService.getClass().getMethod("collapse", new Class[0]) : systemService.getClass().getMethod("collapsePanels", new Class[0])).invoke(systemService, new Object[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when an activity was started. With exactly one resolver it must be
     * exported, with several it starts anyway, and with none it returns false.
     */
    public static boolean openNotificationListenerSettings(Context context) {
        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        // A context that is not an activity can start an activity only as a new task, so that flag
        // is added in that case.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        List<ResolveInfo> queryIntentActivities = context.getPackageManager().queryIntentActivities(intent, 0);
        if (queryIntentActivities != null && queryIntentActivities.size() > 0) {
            if (queryIntentActivities.size() == 1) {
                ResolveInfo resolveInfo = queryIntentActivities.get(0);
                if (resolveInfo != null && resolveInfo.activityInfo != null && resolveInfo.activityInfo.exported) {
                    context.startActivity(intent);
                    return true;
                }
            } else {
                // If an exported candidate passes the package check below, the intent is pinned to
                // the settings notification-access activity; otherwise the system resolves it as
                // usual.
                boolean hasSettingsResolver = false;
                for (ResolveInfo candidate : queryIntentActivities) {
                    if (candidate.activityInfo != null && "com.android.settings".contains(candidate.activityInfo.packageName) && candidate.activityInfo.exported) {
                        hasSettingsResolver = true;
                    }
                }
                if (hasSettingsResolver) {
                    intent.setClassName("com.android.settings", "com.android.settings.Settings$NotificationAccessSettingsActivity");
                }
                context.startActivity(intent);
                return true;
            }
        }
        return false;
    }

    public static boolean isLargeScreen(Context context) {
        // Masks screenLayout with 15, the size bits, and accepts size 3 (large) or 4 (xlarge);
        // small and normal, 1 and 2, return false.
        return (context.getResources().getConfiguration().screenLayout & 15) >= 3;
    }

    /**
     * Finds the hidden SystemProperties.get(String) by reflection and passes it to readProperty;
     * if the class or method is not found, it returns null.
     */
    public static String getSystemProperty(Properties properties, String key) {
        try {
            Method declaredMethod = Class.forName("android.os.SystemProperties").getDeclaredMethod("get", String.class);
            return readProperty(properties, declaredMethod, key);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A value in the given Properties wins, and only a missing key triggers the reflective call,
     * whose failure is ignored. Any value found is lower-cased, e.g. "V12" becomes "v12", while
     * null stays null.
     */
    private static String readProperty(Properties properties, Method method, String key) {
        String property = properties.getProperty(key);
        if (property == null) {
            try {
                property = (String) method.invoke(null, key);
            } catch (Exception e) {
            }
        }
        if (property != null) {
            return property.toLowerCase();
        }
        return property;
    }

    /**
     * Calls the hidden getInputMethodWindowVisibleHeight after making it accessible; a missing
     * service or a reflection failure gives 0.
     */
    public static int getInputMethodHeight(Context context) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            Class<?> cls = inputMethodManager.getClass();
            try {
                Method declaredMethod = cls.getDeclaredMethod("getInputMethodWindowVisibleHeight");
                declaredMethod.setAccessible(true);
                return ((Integer) declaredMethod.invoke(inputMethodManager, new Object[0])).intValue();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e2) {
                e2.printStackTrace();
            } catch (InvocationTargetException e3) {
                e3.printStackTrace();
            }
        }
        return 0;
    }

    public static boolean isPortrait(Context context) {
        // Square or undefined orientations count as
        // not portrait.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Returns the subtype name for mobile connections (for example "LTE") and the type name, such
     * as "WIFI", otherwise. It returns "none" when there is no active network or the lookup
     * throws, and logs the error only while BuildFlags.DISABLED is true.
     */
    public static String getNetworkType(Context context) {
        try {
            NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                String typeName = activeNetworkInfo.getTypeName();
                if ("mobile".equals(typeName.toLowerCase())) {
                    return activeNetworkInfo.getSubtypeName();
                }
                return typeName;
            }
        } catch (Exception e) {
            if (BuildFlags.DISABLED) {
                Log.e("BaseInfoHelper", "Failed to get the netWorkType info.", e);
            }
        }
        return "none";
    }

    /**
     * Any failure, including a missing power service, reports the screen as on.
     */
    public static boolean isScreenOn(Context context) {
        try {
            return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
        } catch (Exception e) {
            return true;
        }
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    /**
     * True when the volume holding dir has at least the given bytes free; false if it can't be read.
     */
    public static boolean hasEnoughSpace(String dir, long requiredBytes) {
        // StatFs throws IllegalArgumentException for a path it cannot stat, which the catch turns
        // into false. Equality counts as enough, so 500 bytes free for 500 required returns true.
        try {
            return new StatFs(dir).getAvailableBytes() >= requiredBytes;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
