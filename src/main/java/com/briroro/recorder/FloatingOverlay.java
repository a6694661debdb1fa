/*
 * Shows one floating window, a tinted frame holding a vertical column of buttons, with all of its
 * state in static fields so there is a single overlay per process. showOverlay must run first: it
 * adds the window as a 50 by 50 dp square at the top left and creates the panel that addButton
 * fills. Tapping the frame alternates between a full-width, 250 dp tall panel and the small
 * square. Each collapse places the square in the other top corner, starting with top-left.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class FloatingOverlay {

    private static WindowManager windowManager;
    private static FrameLayout rootLayout;
    private static LinearLayout panel;
    private static WindowManager.LayoutParams layoutParams;
    /**
     * True means the next tap enlarges the window; it starts true because the window is first
     * added at its small size.
     */
    private static boolean expanded = true;
    /**
     * Picks the gravity for the next collapse: 0 is top-left, 1 is top-right, and it wraps back to
     * 0 through the modulo below.
     */
    private static int corner = 0;
    private static boolean overlayShown = false;

    /**
     * Keyed by button label, so a label that is already present is never added twice.
     */
    private static Map<String, View> buttons = new HashMap<>();

    private static boolean initialized = false;

    static void onOverlayClick() {
        toggleOverlaySize();
    }

    public static void showOverlay(Context context) {
        // Nothing in this class clears the flag, so the window is added at most once per process.
        if (overlayShown) {
            return;
        }
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        rootLayout = new FrameLayout(context);
        FrameLayout.LayoutParams rootParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // These margin params are applied to the root and are also reused when the panel is added
        // to it.
        rootParams.topMargin = dpToPx(25);
        rootParams.leftMargin = dpToPx(20);
        rootParams.rightMargin = dpToPx(20);
        rootLayout.setLayoutParams(rootParams);
        rootLayout.setBackgroundColor(0xB099EEAA);
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onOverlayClick();
            }
        });

        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        rootLayout.addView(panel, rootParams);

        // The window type comes from FloatPermissionManager; the MATCH_PARENT size is replaced by
        // 50 dp right below.
        layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                FloatPermissionManager.getInstance().getOverlayWindowType(context), 1288, -2);
        layoutParams.width = dpToPx(50);
        layoutParams.height = dpToPx(50);
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        windowManager.addView(rootLayout, layoutParams);

        overlayShown = true;
    }

    private static void toggleOverlaySize() {
        if (expanded) {
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = dpToPx(250);
        } else {
            layoutParams.width = dpToPx(50);
            layoutParams.height = dpToPx(50);
            switch (corner) {
                case 0:
                    layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
                    break;
                case 1:
                    layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
                    break;
            }
            // The corner advances only after it has been applied, so the next collapse uses the
            // other corner.
            corner++;
            corner %= 2;
        }
        windowManager.updateViewLayout(rootLayout, layoutParams);

        expanded = !expanded;
    }

    /**
     * Needs showOverlay to have created the panel first. A repeated label returns early and keeps
     * the first button's click action.
     */
    public static void addButton(Context context, String text, Runnable onClick) {
        if (buttons.containsKey(text)) {
            return;
        }
        Button button = new Button(context);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setTextSize(15);
        button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        button.setPadding(dpToPx(20), 0, 0, 0);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClick.run();
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = params.bottomMargin = dpToPx(10);
        panel.addView(button, params);

        buttons.put(text, button);
    }

    /**
     * Converts with the application's display metrics and truncates: at density 2.0, 50 dp gives
     * 100 px.
     */
    private static int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, FenixRecorderApplication.getAppContext().getResources().getDisplayMetrics());
    }

}
