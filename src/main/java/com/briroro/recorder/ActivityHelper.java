package com.briroro.recorder;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/** Window styling of the full-screen pages: drawn system bars, a see-through status bar. */
public final class ActivityHelper {
    private ActivityHelper() {
    }

    /** The window draws the system bar backgrounds itself. */
    public static void applyWindowFlags(Activity activity) {
        Window window = activity.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    /** The content runs under a transparent status bar. */
    public static void applySystemUi(Activity activity) {
        Window window = activity.getWindow();
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    public static void applyNavigationBar(Activity activity) {
        activity.getWindow().setNavigationBarColor(Color.BLACK);
    }

    public static void setupWindow(Activity activity) {
        applyWindowFlags(activity);
    }

    public static void setupStatusBar(Activity activity) {
        applySystemUi(activity);
    }

    public static void applyTheme(Activity activity) {
        applyWindowFlags(activity);
    }

    public static void applyStatusBar(Activity activity) {
        applySystemUi(activity);
    }

    public static void setUp(Activity activity) {
        applyWindowFlags(activity);
        applySystemUi(activity);
    }
}
