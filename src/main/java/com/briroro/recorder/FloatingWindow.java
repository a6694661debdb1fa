/*
 * Base for overlay windows that place one content view in a WindowManager window positioned by x
 * and y. The constructor builds LayoutParams from overridable getters and works out a cutout
 * offset. Setters edit those params in place. show() clamps the position to the screen minus
 * edgeMargin and clear of the cutout, then adds the container, or updates it if already attached.
 * The attached flag keeps show(), refresh() and dismiss() in step, and subclasses name a page for
 * the show analytics event and may supply a back-key handler.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

public abstract class FloatingWindow {
    protected final Context context;
    protected WindowManager.LayoutParams layoutParams;
    protected ViewGroup contentContainer;

    private final WindowManager windowManager;
    /**
     * Set once at construction; true makes clampToInsets() act.
     */
    private boolean needsInsetAdjust = false;
    private int insetOffset = 0;
    /**
     * Gap the clamps keep between the window and the screen edges; a negative value lets the
     * window extend past them.
     */
    private int edgeMargin = 0;

    @Deprecated
    private boolean attached = false;

    /**
     * createLayoutParams() runs here, so subclass overrides of its getters run before the
     * subclass's own fields are assigned.
     */
    public FloatingWindow(Context context) {
        this.context = context;
        windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = createLayoutParams();

        contentContainer = new ContentFrameLayout(this.context);

        // setup inset and safe area
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            insetOffset = AppSettings.getInstance(this.context).getCutoutHeight();
            needsInsetAdjust = insetOffset != 0;
        } else {
            needsInsetAdjust = CutoutHelper.hasCutout(this.context);
            insetOffset = CutoutHelper.getCutoutHeight(this.context);
        }
    }

    protected WindowManager.LayoutParams createLayoutParams() {
        int type = getWindowType();
        int width = getDefaultWidth();
        int height = getDefaultHeight();
        int flags = getWindowFlags();
        int pixelFormat = getPixelFormat();
        int gravity = getDefaultGravity();
        int x = getDefaultX();
        int y = getDefaultY();

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(width, height);
        params.format     = pixelFormat;
        params.windowAnimations = 0;
        params.type       = type;
        params.flags      = flags;
        params.format     = pixelFormat;
        params.gravity    = gravity;
        params.windowAnimations = 0;
        params.x          = x;
        params.y          = y;
        params.width      = width;
        params.height     = height;

        // SHORT_EDGES lets the window reach into the cutout area, which is why clampToInsets()
        // pushes it clear afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        if (BuildFlags.DEBUG) {
            Logger.log("FloatingWindow", "Window Type:" + type);
            Logger.log("FloatingWindow", "Width:" + width);
            Logger.log("FloatingWindow", "Height:" + height);
        }

        return params;
    }

    protected int getWindowType() {
        return FloatPermissionManager.getInstance().getWindowType(context);
    }

    public int getWidth() {
        return layoutParams.width;
    }

    public int getHeight() {
        return layoutParams.height;
    }

    public int getX() {
        return layoutParams.x;
    }

    public int getY() {
        return layoutParams.y;
    }

    /**
     * Adds half the measured size to the top-left position; before the first layout pass the
     * measured sizes are 0, so the result equals the position.
     */
    public Point getCenter() {
        Point result = new Point();
        result.x = layoutParams.x;
        result.y = layoutParams.y;
        result.x += contentContainer.getMeasuredWidth() / 2;
        result.y += contentContainer.getMeasuredHeight() / 2;
        return result;
    }

    public ViewGroup getContainer() {
        return contentContainer;
    }

    /**
     * Clamps x to the range edgeMargin to screenWidth - edgeMargin - width. For example, screen
     * 1080, margin 20 and width 200 allow 20 to 860, so 1000 becomes 860. If the window is wider
     * than that space, Math.min wins and x can fall below edgeMargin.
     */
    public void setX(int x) {
        layoutParams.x = Math.min(
                ActivityFinisher.getScreenWidth(context) - edgeMargin - getWidth(),
                Math.max(edgeMargin, x));
    }

    /**
     * Same clamp vertically; nothing reaches the window until refresh() or show().
     */
    public void setY(int y) {
        layoutParams.y = Math.min(
                ActivityFinisher.getScreenHeight(context) - edgeMargin - getHeight(),
                Math.max(edgeMargin, y));
    }

    /**
     * Ends with the same clamped values setX and setY would give.
     */
    public void setPosition(int x, int y) {
        layoutParams.x = x;
        layoutParams.y = y;
        layoutParams.x = Math.min(
                ActivityFinisher.getScreenWidth(context) - edgeMargin - getWidth(),
                Math.max(edgeMargin, x));
        layoutParams.y = Math.min(
                ActivityFinisher.getScreenHeight(context) - edgeMargin - getHeight(),
                Math.max(edgeMargin, y));
    }

    /**
     * Only raises values: rotation 0 raises y to at least insetOffset, 90 and 270 raise x, and 180
     * leaves the position alone. For example, insetOffset 80 and y 20 give y 80.
     */
    public void clampToInsets() {
        if (!needsInsetAdjust) {
            return;
        }
        int gravity = RecordManager.getInstance(context).getRotation();
        if (gravity == 0) {
            // portrait: keep clear of the top inset
            layoutParams.y = Math.max(layoutParams.y, insetOffset);
        } else if (Surface.ROTATION_90 == gravity || Surface.ROTATION_270 == gravity) {
            // landscape: keep clear of the left inset
            layoutParams.x = Math.max(layoutParams.x, insetOffset);
        }
    }

    /**
     * Flag changes reach a showing window only through refresh() or show().
     */
    public void setFocusable(boolean focusable) {
        // Focus lets ContentFrameLayout see the back key; the default flags include
        // FLAG_NOT_FOCUSABLE, so back handling needs setFocusable(true).
        if (focusable) {
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
    }

    /**
     * An untouchable window lets touches pass to whatever lies below it.
     */
    public void setTouchable(boolean touchable) {
        if (touchable) {
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        } else {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
    }

    public void setEdgeMargin(int edgeMargin) {
        this.edgeMargin = edgeMargin;
        // A negative margin sets FLAG_LAYOUT_NO_LIMITS so the system keeps a window placed partly
        // off screen where the clamps allow it.
        if (edgeMargin < 0) {
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        } else {
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }
    }

    public void setWidth(int width) {
        layoutParams.width = width;
    }

    public void setHeight(int height) {
        layoutParams.height = height;
    }

    public void setGravity(int gravity) {
        layoutParams.gravity = gravity;
    }

    public int getEdgeMargin() {
        return edgeMargin;
    }

    public int getEdgeInset() {
        return edgeMargin;
    }

    public int getMaxX() {
        return ScreenUtils.getScreenWidth(context) - edgeMargin;
    }

    public int getMaxY() {
        return ScreenUtils.getScreenHeight(context) - edgeMargin;
    }

    public int getEdgeSpacing() {
        return edgeMargin;
    }

    /**
     * Replaces any previous content; show() requires at least one child.
     */
    public void setContent(View view) {
        contentContainer.removeAllViews();
        contentContainer.addView(view);
    }

    public void show() {
        // The clamp runs on every call, so a position written straight into layoutParams is
        // corrected here. clampToInsets() runs afterwards, so the cutout rule wins over the right
        // and bottom bounds.
        layoutParams.x = Math.min(
                ActivityFinisher.getScreenWidth(context) - edgeMargin - getWidth(),
                Math.max(edgeMargin, layoutParams.x));
        layoutParams.y = Math.min(
                ActivityFinisher.getScreenHeight(context) - edgeMargin - getHeight(),
                Math.max(edgeMargin, layoutParams.y));

        clampToInsets();
        if(attached) {
            try {
                windowManager.updateViewLayout(contentContainer, layoutParams);
            } catch (Exception e) {
                Logger.error("FloatingWindow", "window update position failed: " + e.getMessage());
            }
        } else {
            if(contentContainer.getChildCount() == 0) {
                throw new IllegalStateException("mContent can't be null, Please call setContentView(View v)");
            }
            try {
                // attached is set before addView and restored on failure; onShown() runs only
                // after a successful add.
                attached = true;
                windowManager.addView(contentContainer, layoutParams);
                onShown();
            } catch (Exception e) {
                attached = false;
                Logger.log("FloatingWindow", "window add failed: " + e.getMessage());
            }
        }
        Logger.log("FloatingWindow", "show():" + attached);
    }

    protected void onShown() {
        reportPageShow();
    }

    /**
     * Sends a "show" event carrying the page name; a null or empty name skips reporting.
     */
    private void reportPageShow() {
        if (TextUtils.isEmpty(getPageName())) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("page", getPageName());
        AnalyticsReporter.logEvent("show", bundle);
    }

    /**
     * Reapplies the inset rule but not the screen clamp before pushing layoutParams, and does
     * nothing while not attached.
     */
    public void refresh() {
        if (attached) {
            try {
                clampToInsets();
                windowManager.updateViewLayout(contentContainer, layoutParams);
            } catch (Exception e) {
                Logger.warn("FloatingWindow", "refresh failed: " + e.getMessage());
            }
        }
    }

    /**
     * attached is cleared first, so a failed removal still counts as dismissed while onDismissed()
     * is skipped; removeViewImmediate removes the view synchronously.
     */
    public void dismiss() {
        if (attached) {
            attached = false;
            try {
                windowManager.removeViewImmediate(contentContainer);
                onDismissed();
            } catch (Exception e) {
                Logger.warn("FloatingWindow", "removeView error: " + e.getMessage());
            }
        }
        Logger.log("FloatingWindow", "dismiss(): " + attached);
    }

    @Deprecated
    public boolean isShowing() {
        return attached;
    }

    protected void onDismissed() {
    }

    /**
     * null lets back-key events continue through normal dispatch.
     */
    protected OnBackPressedListener getBackPressedListener() {
        return null;
    }

    protected abstract String getPageName();

    /**
     * Pixels, used by createLayoutParams() unless overridden.
     */
    protected int getDefaultWidth() {
        return 200;
    }

    protected int getDefaultHeight() {
        return 200;
    }

    /**
     * Not focusable and not touch-modal, so touches outside the window pass to what lies below and
     * key events go elsewhere.
     */
    protected int getWindowFlags() {
        return
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
    }

    protected int getPixelFormat() {
        return PixelFormat.RGBA_8888;
    }

    protected int getDefaultGravity() {
        return Gravity.LEFT | Gravity.TOP;
    }

    protected int getDefaultX() {
        return 0;
    }

    protected int getDefaultY() {
        return 0;
    }

    class ContentFrameLayout extends FrameLayout {

        public ContentFrameLayout(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Acts on ACTION_UP only, and consumes the event only when a listener exists.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_UP) {
                OnBackPressedListener listener = getBackPressedListener();
                if (listener != null) {
                    listener.onBackPressed();
                    return true;
                }
            }
            return super.dispatchKeyEvent(event);
        }
    }

    public interface OnBackPressedListener {
        void onBackPressed();
    }
}
