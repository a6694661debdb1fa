package com.briroro.recorder;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.WindowManager;

/** Screen sizes, unit conversions, view positions and the float menu's geometry. */
public class ScreenUtils {

    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int spToPx(Context context, float sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics()));
    }

    /** A text size given in sp, in pixels. */
    public static float getSizeInPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }

    public static int getScreenWidth(Context context) {
        return metrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return metrics(context).heightPixels;
    }

    private static DisplayMetrics metrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /** The y just below the status bar, plus an offset. */
    public static int getInsetTop(Context context, int offset) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return (id > 0 ? resources.getDimensionPixelSize(id) : 0) + offset;
    }

    public static Point getLocationOnScreen(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Point(location[0], location[1]);
    }

    public static Point getViewLocation(View view) {
        return getLocationOnScreen(view);
    }

    public static Point getViewCenter(View view) {
        Point point = getLocationOnScreen(view);
        point.offset(view.getWidth() / 2, view.getHeight() / 2);
        return point;
    }

    /** The view's top-left corner relative to the given ancestor's. */
    public static Point getRelativePoint(View view, View ancestor) {
        Point point = getLocationOnScreen(view);
        Point origin = getLocationOnScreen(ancestor);
        point.offset(-origin.x, -origin.y);
        return point;
    }

    public static void performLongPressFeedback(Context context) {
        performFeedback(context, HapticFeedbackConstants.LONG_PRESS);
    }

    public static void performSnapFeedback(Context context) {
        performFeedback(context, HapticFeedbackConstants.VIRTUAL_KEY);
    }

    private static void performFeedback(Context context, int constant) {
        View view = new View(context);
        view.setHapticFeedbackEnabled(true);
        // A view on no window gives no feedback, so the vibrator is asked instead.
        if (!view.performHapticFeedback(constant, HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING)) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE))
                    .vibrate(constant == HapticFeedbackConstants.LONG_PRESS ? 50 : 20);
        }
    }

    /** Stops a running recording the way the notification's stop button does. */
    public static void stopRecording(Context context) {
        context.sendBroadcast(new Intent("com.briroro.recorder.notification.STOP_RECORD")
                .setPackage(context.getPackageName()));
    }

    /**
     * Start and end angles of the float ball's menu, fanned away from the dock side (1 left,
     * 2 right, 3 top, 4 bottom, 0 undocked: towards the right), 45 degrees between items.
     */
    public static int[] getMenuAngles(int dockSide, int itemCount) {
        int centre;
        switch (dockSide) {
            case 2:
                centre = 180;
                break;
            case 3:
                centre = 90;
                break;
            case 4:
                centre = 270;
                break;
            default:
                centre = 0;
                break;
        }
        int span = Math.min(180, 45 * Math.max(0, itemCount - 1));
        return new int[]{centre - span / 2, centre + span / 2};
    }

    public static int[] getMenuAngles(int dockSide) {
        return getMenuAngles(dockSide, 5);
    }

    /** Menu radius: grows with the item count so that items don't overlap. */
    public static int getMenuRadius(Resources resources, int itemCount) {
        float density = resources.getDisplayMetrics().density;
        return Math.round((56 + 8 * Math.max(0, itemCount - 2)) * density);
    }
}
