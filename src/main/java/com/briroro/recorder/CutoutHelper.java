package com.briroro.recorder;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

/** The display cutout (notch) at the top of the screen, from Android P's window insets. */
public final class CutoutHelper {
    private CutoutHelper() {
    }

    private static DisplayCutout cutout(View view) {
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        WindowInsets insets = view.getRootWindowInsets();
        return insets == null ? null : insets.getDisplayCutout();
    }

    private static View decor(Context context) {
        return context instanceof Activity && ((Activity) context).getWindow() != null
                ? ((Activity) context).getWindow().getDecorView() : null;
    }

    public static boolean hasCutout(View view) {
        return cutout(view) != null;
    }

    public static boolean hasCutout(Context context) {
        return hasCutout(decor(context));
    }

    /** The cutout's height at the top, 0 without one. */
    public static int getCutoutHeight(View view) {
        DisplayCutout cutout = cutout(view);
        return cutout == null ? 0 : cutout.getSafeInsetTop();
    }

    public static int getCutoutHeight(Context context) {
        return getCutoutHeight(decor(context));
    }
}
