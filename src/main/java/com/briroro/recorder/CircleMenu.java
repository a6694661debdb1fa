package com.briroro.recorder;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The round menu of a floating button (the record and the live float windows): each item is an
 * overlay window of its own, laid on a circle of the given radius about the button's center, from
 * the start angle to the end angle (degrees, clockwise from the right). Opening and closing move the
 * items between the center and the circle through the CircleMenuAnimationHandler; the
 * CircleMenuStateListener hears each start and end.
 */
public class CircleMenu {

    /** One button of the menu with its size. */
    public static class MenuItem {
        final View view;
        final int width;
        final int height;
        final WindowManager.LayoutParams params;
        boolean attached;

        public MenuItem(View view, int width, int height) {
            this.view = view;
            this.width = width;
            this.height = height;
            params = new WindowManager.LayoutParams(width, height,
                    FloatPermissionManager.getInstance().getWindowType(view.getContext()),
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.RGBA_8888);
            params.gravity = Gravity.LEFT | Gravity.TOP;
        }
    }

    public static class Builder {
        private final Context context;
        private final List<MenuItem> items = new ArrayList<>();
        private int startAngle = 90;
        private int endAngle = 270;
        private CircleMenuStateListener stateListener;
        private CircleMenuAnimationHandler animationHandler;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addItem(MenuItem item) {
            items.add(item);
            return this;
        }

        public Builder addItem(View view, int width, int height) {
            return addItem(new MenuItem(view, width, height));
        }

        public Builder addItem(View view, ViewGroup.LayoutParams params) {
            return addItem(view, params.width, params.height);
        }

        public Builder setStartAngle(int startAngle) {
            this.startAngle = startAngle;
            return this;
        }

        public Builder setEndAngle(int endAngle) {
            this.endAngle = endAngle;
            return this;
        }

        public Builder setStateListener(CircleMenuStateListener listener) {
            this.stateListener = listener;
            return this;
        }

        public Builder setAnimationHandler(CircleMenuAnimationHandler handler) {
            this.animationHandler = handler;
            return this;
        }

        public CircleMenu build() {
            return new CircleMenu(this);
        }
    }

    private final WindowManager windowManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<MenuItem> items;
    private final CircleMenuStateListener stateListener;
    private final CircleMenuAnimationHandler animationHandler;
    private int startAngle;
    private int endAngle;
    private int radius;
    private int x;
    private int y;
    private boolean open;
    private boolean opening;
    private ValueAnimator animator;

    private CircleMenu(Builder builder) {
        windowManager = (WindowManager) builder.context.getSystemService(Context.WINDOW_SERVICE);
        items = new ArrayList<>(builder.items);
        stateListener = builder.stateListener;
        animationHandler = builder.animationHandler;
        startAngle = builder.startAngle;
        endAngle = builder.endAngle;
        radius = ScreenUtils.getMenuRadius(builder.context.getResources(), items.size());
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isOpening() {
        return animator != null && opening;
    }

    public boolean isAnimating() {
        return animator != null;
    }

    public int getItemCount() {
        return items.size();
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setStartAngle(int startAngle) {
        this.startAngle = startAngle;
    }

    public void setEndAngle(int endAngle) {
        this.endAngle = endAngle;
    }

    /** The center when no animation handler follows a window. */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public boolean post(Runnable action) {
        return handler.post(action);
    }

    /** Brings the items out from the center; reset starts them from the center again when already open. */
    public void open(boolean animate, boolean reset) {
        if (open && !reset) {
            return;
        }
        cancelAnimation();
        open = true;
        opening = true;
        for (MenuItem item : items) {
            attach(item);
        }
        layout(0f);
        if (stateListener != null) {
            stateListener.onOpenStart();
        }
        run(animate, 0f, 1f, () -> {
            if (stateListener != null) {
                stateListener.onOpenEnd();
            }
        });
    }

    public void close(boolean animate) {
        if (!open) {
            return;
        }
        cancelAnimation();
        open = false;
        opening = false;
        if (stateListener != null) {
            stateListener.onCloseStart();
        }
        run(animate, 1f, 0f, () -> {
            detachItems();
            if (stateListener != null) {
                stateListener.onCloseEnd();
            }
        });
    }

    /** Takes every item off the screen at once; an open or close in progress ends as a close does. */
    public void detach() {
        boolean moving = animator != null;
        cancelAnimation();
        open = false;
        detachItems();
        if (moving && stateListener != null) {
            stateListener.onCloseEnd();
        }
    }

    /** Lays an open menu out again about the button's current place. */
    public void updateItemPositions() {
        if (open && animator == null) {
            layout(1f);
        }
    }

    public void insertItem(int index, MenuItem item) {
        if (items.contains(item)) {
            return;
        }
        items.add(Math.min(Math.max(index, 0), items.size()), item);
        if (open) {
            attach(item);
            layout(1f);
        }
    }

    public void removeItem(MenuItem item) {
        if (items.remove(item)) {
            detach(item);
            if (open) {
                layout(1f);
            }
        }
    }

    /** Places the items at the given part of the way from the center (0) to the circle (1). */
    void layout(float fraction) {
        Point center = animationHandler != null ? animationHandler.getCenter() : new Point(x, y);
        int count = items.size();
        for (int i = 0; i < count; i++) {
            double degrees = count == 1 ? (startAngle + endAngle) / 2.0
                    : startAngle + (endAngle - startAngle) * i / (double) (count - 1);
            double angle = Math.toRadians(degrees);
            MenuItem item = items.get(i);
            item.params.x = (int) Math.round(center.x + radius * Math.cos(angle) * fraction - item.width / 2.0);
            item.params.y = (int) Math.round(center.y + radius * Math.sin(angle) * fraction - item.height / 2.0);
            item.view.setAlpha(fraction);
            if (item.attached) {
                try {
                    windowManager.updateViewLayout(item.view, item.params);
                } catch (Exception e) {
                    Logger.warn("CircleMenu", "item update failed: " + e.getMessage());
                }
            }
        }
    }

    private void run(boolean animate, float from, float to, Runnable end) {
        if (!animate || animationHandler == null) {
            layout(to);
            end.run();
            return;
        }
        animator = animationHandler.animate(this, from, to, () -> {
            animator = null;
            end.run();
        });
    }

    private void cancelAnimation() {
        if (animator != null) {
            ValueAnimator running = animator;
            animator = null;
            running.removeAllListeners();
            running.cancel();
        }
    }

    private void attach(MenuItem item) {
        if (item.attached) {
            return;
        }
        try {
            windowManager.addView(item.view, item.params);
            item.attached = true;
        } catch (Exception e) {
            Logger.warn("CircleMenu", "item add failed: " + e.getMessage());
        }
    }

    private void detach(MenuItem item) {
        if (!item.attached) {
            return;
        }
        item.attached = false;
        try {
            windowManager.removeViewImmediate(item.view);
        } catch (Exception e) {
            Logger.warn("CircleMenu", "item remove failed: " + e.getMessage());
        }
    }

    private void detachItems() {
        for (MenuItem item : items) {
            detach(item);
        }
    }
}
