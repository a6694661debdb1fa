/*
 * Shows one or more text bubbles in a full-screen window, each pointing at an on-screen view, and
 * removes them on a tap, on a back-key release or after five seconds. Callers queue GuideItem
 * objects with addItem and then call show. show turns each item into a positioned TextView inside
 * a BackKeyLayout root and adds that root to the WindowManager. An item's gravity picks the side
 * of its target where the bubble sits, and the bubble's width is capped so it fits between the
 * target and the screen edge. dismiss clears the queued items and views, so items must be added
 * again before the next show.
 */
package com.briroro.recorder;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

import java.util.ArrayList;
import java.util.List;

public class GuideBubbleWindow {

    private static final String TAG = "GuideBubbleWindow";
    /**
     * Delay in milliseconds before the posted dismissRunnable closes the window.
     */
    private static final int SHOWING_TIME = 5000;
    private Context context;
    private DisplayMetrics displayMetrics;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private BackKeyLayout rootView;
    /**
     * A Handler made with no arguments binds to the looper of the thread that builds this window.
     * That thread must therefore have a Looper, and the auto-dismiss runs on it.
     */
    private Handler handler = new Handler();
    /**
     * Set only after addView succeeds and cleared only after removal succeeds; show checks it to
     * ignore repeat calls.
     */
    private boolean isShowing;
    private List<GuideItem> items = new ArrayList<>();
    private OnDismissListener dismissListener;
    private Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public GuideBubbleWindow(Context context) {
        this.context = context;
        rootView = new BackKeyLayout(context);
        // Both a back-key release and a tap anywhere on the full-screen root close the window and
        // all its bubbles.
        rootView.setBackClickListener(new BackKeyLayout.BackClickListener() {
            @Override
            public void onBackClick() {
                dismiss();
            }
        });
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBubbleClick(v);
            }
        });
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        displayMetrics = new DisplayMetrics();
        // The screen size is read once here and never refreshed, so later widths and the
        // left/right split use the size at construction time.
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        initLayoutParams();
    }

    private void onBubbleClick(View view) {
        dismiss();
    }

    private void initLayoutParams() {
        layoutParams = new WindowManager.LayoutParams();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // An Activity context gets an application panel window; any other context gets the overlay
        // type chosen by FloatPermissionManager.
        if (context instanceof Activity) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        } else {
            layoutParams.type = FloatPermissionManager.getInstance().getOverlayType(context);
        }
        // This starting flag is the same state that setTouchable(false) produces.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        layoutParams.windowAnimations = 0;

        // From Android P, short-edges cutout mode lets the full-screen window extend into a
        // display cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
    }

    /**
     * Only swaps FLAG_FULLSCREEN and FLAG_LAYOUT_IN_SCREEN in the stored params: true sets the
     * first and clears the second, false does the reverse. No updateViewLayout is called, so a
     * change takes effect at the next show.
     */
    public void setTouchable(boolean touchable) {
        if (touchable) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        } else {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }

    }

    public void addItem(GuideItem item) {
        items.add(item);
    }

    public void show() {
        // A second show while visible is ignored. Items added in the meantime are cleared by the
        // next dismiss without being drawn.
        if (isShowing) {
            return;
        }
        // Bubble views are built and attached to the root before the root is handed to the
        // WindowManager.
        addItemViews();

        try {
            windowManager.addView(rootView, layoutParams);
            isShowing = true;
        } catch (Exception e) {
            Logger.info(TAG, "window add failed: " + e.getMessage());
        }

        // The auto-dismiss is posted even when addView failed. dismiss then clears the items and
        // views, and its removal error is caught and logged.
        scheduleAutoDismiss();
    }

    /**
     * Gravity names the side of the target on which the bubble sits. LEFT is handled by
     * createRightView, which places the bubble left of the target, and RIGHT by createLeftView,
     * which places it to the right. Only the five exact constants match: combinations such as
     * LEFT|TOP, or an unset gravity of 0, fall to default and the item is skipped.
     */
    private void addItemViews() {
        for (GuideItem item : items) {
            switch (item.gravity) {
                case Gravity.LEFT:
                    rootView.addView(createRightView(item));
                    break;
                case Gravity.TOP:
                    rootView.addView(createTopView(item));
                    break;
                case Gravity.RIGHT:
                    rootView.addView(createLeftView(item));
                    break;
                case Gravity.BOTTOM:
                    rootView.addView(createBottomView(item));
                    break;
                case Gravity.CENTER:
                    rootView.addView(createCenterView(item));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Places the bubble left of the target, centered vertically on it, and the arithmetic treats
     * the location as the target's center. With x at 500, a target 100 wide and a margin of 20,
     * the width cap is 500 - 50 - 40 = 410. A text measured 300 wide is then placed at x = 500 -
     * 300 - 50 - 20 = 130, which leaves a 20 gap before the target's left edge at 450.
     */
    private View createRightView(GuideItem item) {
        TextView textView = (TextView) LayoutInflater.from(context).inflate(
                R.layout.fenix_guide_item_layout, null);
        textView.setText(item.text);
        textView.setBackgroundResource(R.drawable.fenix_bubble_right);
        Point location = ScreenUtils.getViewLocation(item.view);
        // A non-null offset replaces the computed location outright instead of being added to it,
        // while the target's measured size is still used for the gaps.
        if (item.offset != null) {
            location = item.offset;
        }
        int margin = context.getResources().getDimensionPixelSize(R.dimen.fenix_guide_window_interval);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(lp);
        int maxWidth = location.x - item.view.getMeasuredWidth() / 2 - margin * 2;
        // The width is measured AT_MOST the smaller of the screen-derived cap and item.maxWidth,
        // and item.maxWidth counts only when positive. The height is bounded by the screen height.
        textView.measure(View.MeasureSpec.makeMeasureSpec(item.maxWidth > 0 ? Math.min(maxWidth, item.maxWidth) : maxWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.AT_MOST));
        int x = location.x - textView.getMeasuredWidth() - item.view.getMeasuredWidth() / 2 - margin;
        int y = location.y - textView.getMeasuredHeight() / 2;
        textView.setX(adjustX(x));
        textView.setY(y);
        // Pins the layout width to the measured width, so the layout pass gives the text the same
        // width its position was computed from.
        lp.width = textView.getMeasuredWidth();
        return textView;
    }

    /**
     * Places the bubble above the target, extending toward the wider half of the screen. Take a
     * 1080-wide screen with bubbleMargin 30 and margin 20. A target at x 300 is on the left half,
     * so the cap is 1080 - 300 + 30 - 20 = 790 and x = 300 - 30 = 270. A target at x 800 gets a
     * cap of 800 + 30 - 20 = 810, and for text 400 wide, x = 800 + 30 - 400 = 430.
     */
    private View createTopView(GuideItem item) {
        TextView textView = (TextView) LayoutInflater.from(context).inflate(
                R.layout.fenix_guide_item_layout, null);
        textView.setText(item.text);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(lp);
        int bubbleMargin = context.getResources().getDimensionPixelSize(R.dimen.fenix_guide_window_bubble_margin);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.fenix_guide_window_interval);
        Point location = ScreenUtils.getViewLocation(item.view);
        if (item.offset != null) {
            location = item.offset;
        }
        // A target exactly at the middle of the screen counts as the left side.
        boolean isOnLeftSide = location.x <= displayMetrics.widthPixels / 2;
        int x;
        // Maximum width of bubble should not out of left or right side of screen.
        int maxWidth;
        if (isOnLeftSide) {
            maxWidth = displayMetrics.widthPixels - location.x + bubbleMargin - margin;
            textView.setBackgroundResource(R.drawable.fenix_bubble_down_right);
        } else {
            maxWidth = location.x + bubbleMargin - margin;
            textView.setBackgroundResource(R.drawable.fenix_bubble_down_left);
        }

        textView.measure(View.MeasureSpec.makeMeasureSpec(item.maxWidth > 0 ? Math.min(maxWidth, item.maxWidth) : maxWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.AT_MOST));

        if (isOnLeftSide) {
            x = location.x - bubbleMargin;
        } else {
            x = location.x + bubbleMargin - textView.getMeasuredWidth();
        }
        // If the right-side placement would start past the left screen edge, the bubble is
        // anchored as on the left side instead.
        if (x < 0) {
            x = location.x - bubbleMargin;
        }
        // The bubble's bottom sits margin above the target's top edge, taking the location as the
        // target's vertical center.
        int y = location.y - item.view.getMeasuredHeight() / 2 - textView.getMeasuredHeight() - margin;
        textView.setX(adjustX(x));
        textView.setY(y);
        lp.width = textView.getMeasuredWidth();
        return textView;
    }

    /**
     * Mirror of createRightView: the bubble sits right of the target, centered vertically, and its
     * cap is the space from the target's right edge to the screen edge minus two margins. On a
     * 1080 screen with x 500, a target 100 wide and margin 20, the cap is 1080 - 500 - 50 - 40 =
     * 490 and x = 500 + 50 + 20 = 570.
     */
    private View createLeftView(GuideItem item) {
        TextView textView = (TextView) LayoutInflater.from(context).inflate(
                R.layout.fenix_guide_item_layout, null);
        textView.setText(item.text);
        textView.setBackgroundResource(R.drawable.fenix_bubble_left);
        Point location = ScreenUtils.getViewLocation(item.view);
        if (item.offset != null) {
            location = item.offset;
        }
        int margin = context.getResources().getDimensionPixelSize(R.dimen.fenix_guide_window_interval);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(lp);
        int maxWidth = displayMetrics.widthPixels - location.x - item.view.getMeasuredWidth() / 2 - margin * 2;
        textView.measure(View.MeasureSpec.makeMeasureSpec(item.maxWidth > 0 ? Math.min(maxWidth, item.maxWidth) : maxWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.AT_MOST));
        int x = location.x + item.view.getMeasuredWidth() / 2 + margin;
        int y = location.y - textView.getMeasuredHeight() / 2;
        textView.setX(adjustX(x));
        textView.setY(y);
        lp.width = textView.getMeasuredWidth();
        return textView;
    }

    /**
     * Uses the same horizontal rules as createTopView, but the bubble's top sits margin below the
     * target's bottom. For y 600, a target 80 high and margin 20, y = 600 + 40 + 20 = 660.
     */
    private View createBottomView(GuideItem item) {
        TextView textView = (TextView) LayoutInflater.from(context).inflate(
                R.layout.fenix_guide_item_layout, null);
        textView.setText(item.text);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(lp);
        int bubbleMargin = context.getResources().getDimensionPixelSize(R.dimen.fenix_guide_window_bubble_margin);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.fenix_guide_window_interval);
        Point location = ScreenUtils.getViewLocation(item.view);
        if (item.offset != null) {
            location = item.offset;
        }
        boolean isOnLeftSide = location.x <= displayMetrics.widthPixels / 2;
        int x;
        // Maximum width of bubble should not out of left or right side of screen.
        int maxWidth;
        if (isOnLeftSide) {
            maxWidth = displayMetrics.widthPixels - location.x + bubbleMargin - margin;
            textView.setBackgroundResource(R.drawable.fenix_bubble_up_right);
        } else {
            maxWidth = location.x + bubbleMargin - margin;
            textView.setBackgroundResource(R.drawable.fenix_bubble_up_left);
        }

        textView.measure(View.MeasureSpec.makeMeasureSpec(item.maxWidth > 0 ? Math.min(maxWidth, item.maxWidth) : maxWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.AT_MOST));

        if (isOnLeftSide) {
            x = location.x - bubbleMargin;
        } else {
            x = location.x + bubbleMargin - textView.getMeasuredWidth();
        }
        if (x < 0) {
            x = location.x - bubbleMargin;
        }
        int y = location.y + item.view.getMeasuredHeight() / 2 + margin;
        textView.setX(adjustX(x));
        textView.setY(y);
        lp.width = textView.getMeasuredWidth();
        return textView;
    }

    /**
     * Centers the bubble on the target's location, capped at the screen width minus two margins,
     * and unlike the other builders it does not consult item.offset. On a 1080 screen with margin
     * 20 the cap is 1040, and text 400 wide at x 540 starts at x 340.
     */
    private View createCenterView(GuideItem item) {
        TextView textView = (TextView) LayoutInflater.from(context).inflate(
                R.layout.fenix_guide_item_layout, null);
        textView.setText(item.text);
        textView.setBackgroundResource(R.drawable.fenix_bubble_center);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(lp);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.fenix_guide_window_interval);
        Point location = ScreenUtils.getViewLocation(item.view);

        int maxWidth = displayMetrics.widthPixels - margin * 2;
        textView.measure(View.MeasureSpec.makeMeasureSpec(item.maxWidth > 0 ? Math.min(maxWidth, item.maxWidth) : maxWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(displayMetrics.heightPixels, View.MeasureSpec.AT_MOST));
        int x = location.x - textView.getMeasuredWidth() / 2;
        int y = location.y - textView.getMeasuredHeight() / 2;
        textView.setX(adjustX(x));
        textView.setY(y);
        lp.width = textView.getMeasuredWidth();
        return textView;
    }

    /**
     * Applied to every builder's x only; y is never shifted.
     */
    private int adjustX(int x) {
        // Shift left by the cutout height when rotated by 90 degrees on affected devices.
        if (RecordManager.getInstance(context).getRotation() == Surface.ROTATION_90) {
            if (needsNavBarOffset()) {
                x -= CutoutHelper.getCutoutHeight(context);
            }
        }
        return x;
    }

    /**
     * True only below Android P, on the three listed vendors, when CutoutHelper reports a cutout;
     * from P onward it is always false.
     */
    private boolean needsNavBarOffset() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.P && (DeviceInfo.isXiaomi() || DeviceInfo.isVivo() || DeviceInfo.isOppo()) && CutoutHelper.hasCutout(context);
    }

    public boolean isShowing() {
        return isShowing;
    }

    /**
     * The pending auto-dismiss is cancelled first so that a manual close is not followed by a
     * second one. Items and bubble views are cleared before removal. isShowing is reset and the
     * listener is told only when removeViewImmediate succeeds; otherwise the error is logged.
     */
    public void dismiss() {
        handler.removeCallbacks(dismissRunnable);
        try {
            items.clear();
            rootView.removeAllViews();
            windowManager.removeViewImmediate(rootView);
            isShowing = false;
            if (dismissListener != null) {
                dismissListener.onDismiss(this);
            }
        } catch (Exception e) {
            Logger.error(TAG, "removeView error: " + e.getMessage());
        }
    }

    private void scheduleAutoDismiss() {
        // Removing before posting keeps at most one dismiss pending and restarts the five-second
        // count.
        handler.removeCallbacks(dismissRunnable);
        handler.postDelayed(dismissRunnable, SHOWING_TIME);
    }

    public void setOnDismissListener(OnDismissListener listener) {
        dismissListener = listener;
    }

    public interface OnDismissListener {
        void onDismiss(GuideBubbleWindow window);
    }

    /**
     * One bubble's target view, text, side, optional width cap and optional location override;
     * every builder reads the view.
     */
    public static class GuideItem {
        private View view;
        private String text;
        private int gravity;
        private int maxWidth;
        private Point offset;

        /**
         * -1 and null mark unset fields, and build copies only the fields that were set. An unset
         * gravity therefore leaves the item at 0, so show skips it, and an unset maxWidth leaves
         * 0, so no extra cap applies.
         */
        public static class GuideItemBuilder {
            private View view = null;
            private String text = null;
            private int gravity = -1;
            private int maxWidth = -1;
            private Point offset = null;

            public GuideItemBuilder view(View view) {
                this.view = view;
                return this;
            }

            public GuideItemBuilder text(String text) {
                this.text = text;
                return this;
            }

            public GuideItemBuilder gravity(int gravity) {
                this.gravity = gravity;
                return this;
            }

            public GuideItemBuilder maxWidth(int maxWidth) {
                this.maxWidth = maxWidth;
                return this;
            }

            public GuideItemBuilder offset(Point offset) {
                this.offset = offset;
                return this;
            }

            public GuideItem build() {
                GuideItem item = new GuideItem();
                if (view != null) {
                    item.setView(view);
                }
                if (text != null) {
                    item.setText(text);
                }
                if (gravity != -1) {
                    item.setGravity(gravity);
                }
                if (maxWidth != -1) {
                    item.setMaxWidth(maxWidth);
                }
                if (offset != null) {
                    item.setOffset(offset);
                }
                return item;
            }
        }

        public void setView(View view) {
            this.view = view;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setGravity(int gravity) {
            this.gravity = gravity;
        }

        public void setMaxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
        }

        public void setOffset(Point offset) {
            this.offset = offset;
        }
    }
}
