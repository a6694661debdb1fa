/*
 * A touch-draggable watermark view that stores its position in its item info as center fractions,
 * kept separately for portrait and landscape, not as pixels. While the item is selected, move
 * events shift the view by the finger delta and clamp it to the container. The new center is
 * written back through setCenterPercentX/Y, then a layout is requested. layout() ignores the
 * bounds its parent passes and rebuilds them from those fractions. clampToContainer, called by
 * subclasses during measure, corrects the center stored for the other orientation so the item also
 * fits that frame.
 */
package com.briroro.recorder;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

class DraggableWatermarkView<T extends BaseItemInfo> extends View {
    protected final WatermarkContainer container;
    protected T info;
    /**
     * Pixels the view may extend past each container edge while dragging; TextWatermarkView also
     * adds it on every side of its text.
     */
    protected int padding = 0;
    /**
     * Set on the first move event and cleared nowhere in this class, so it reports whether the
     * item was ever dragged.
     */
    private boolean dragging;

    /**
     * Screen-absolute position of the previous event, so each move applies only the delta since
     * the last one. View-relative coordinates would shift as the view itself moves.
     */
    private int lastRawX, lastRawY;
    private boolean moved;

    public DraggableWatermarkView(Context context, T info, WatermarkContainer container) {
        super(context);
        this.info = info;
        this.container = container;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false for an unselected item lets the touch reach whatever lies beneath;
        // selection is set by WatermarkContainer.selectItem.
        if (!info.selected) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Refusing the down event means no further events of this gesture reach the view.
                if (container == null) return false;
                Logger.debug("PersonalizedWatermarkItem", "action down");
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                moved = false;
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                dragging = true;
                moved = true;
                int dx = (int) event.getRawX() - lastRawX;
                int dy = (int) event.getRawY() - lastRawY;
                Logger.debug("PersonalizedWatermarkItem", "action move dx:" + dx + ",dy:" + dy);
                // Example with padding 0: container width 1000, view width 200, left 790 and dx 30
                // give 820. Since 200 + 820 >= 1000, left is pulled back to 800, so the right edge
                // meets the container edge.
                int left = getLeft() + dx;
                int top = getTop() + dy;
                if ((getWidth() + left) >= container.getWidth() + padding) {
                    left = container.getWidth() + padding - getWidth();
                }
                // The left and top checks run after the right and bottom ones, so a view larger
                // than the container ends pinned at -padding.
                if (left <= 0 - padding) {
                    left = 0 - padding;
                }
                if (getHeight() + top >= container.getHeight() + padding) {
                    top = container.getHeight() + padding - getHeight();
                }
                if (top <= 0 - padding) {
                    top = 0 - padding;
                }
                // Converts the clamped top-left back to a center fraction: in the example, (800 +
                // 100) / 1000 = 0.9. The view moves only through requestLayout and layout().
                setCenterPercentX((left + getMeasuredWidth() / 2) * 1.0f / container.getWidth());
                setCenterPercentY((top + getMeasuredHeight() / 2) * 1.0f / container.getHeight());
                requestLayout();
                lastRawX = (int) event.getRawX();
                lastRawY = (int) event.getRawY();
                return true;
            }
            case MotionEvent.ACTION_UP:
                return true;
        }
        return true;
    }

    /**
     * Recomputes the center stored for the orientation not being shown so the item fits that
     * frame. The frame's width comes from the container height and the screen aspect ratio, and
     * the measured size is scaled into it. maxLeftRatio and maxTopRatio hold clamped edge offsets
     * in pixels. Does nothing before the container has a height.
     */
    protected void clampToContainer() {
        Context context = getContext();
        if (container.getHeight() == 0) {
            // layout is not ready
            return;
        }
        int realWidth = DeviceInfo.getScreenWidth(context);
        int realHeight = DeviceInfo.getScreenHeight(context);
        float maxLeftRatio = 0.0f, maxTopRatio = 0.0f;
        if (Analytics.isLandscape()) {
            final float containerHeight = container.getHeight();
            float landRealWidth = containerHeight / realWidth * realHeight;
            float downWidth = getMeasuredWidth() * landRealWidth / container.getHeight();
            float downHeight = getMeasuredHeight() * landRealWidth / container.getHeight();
            float maxLeft = info.portraitCenterX * landRealWidth - downWidth / 2;
            float maxTop = info.portraitCenterY * containerHeight - downHeight / 2;
            float maxRight = info.portraitCenterX * landRealWidth + downWidth / 2;
            float maxBottom = info.portraitCenterY * containerHeight + downHeight / 2;
            if (downWidth >= landRealWidth) {
                maxLeftRatio = 0.0f;
            } else {
                if (maxLeft < 0) {
                    maxLeftRatio = 0.0f;
                } else {
                    if (maxRight > landRealWidth) {
                        maxLeftRatio = (landRealWidth - downWidth);
                    } else {
                        maxLeftRatio = maxLeft;
                    }
                }
            }
            if (downHeight >= containerHeight) {
                maxTopRatio = 0.0f;
            } else {
                if (maxTop < 0) {
                    maxTopRatio = 0.0f;
                } else {
                    if (maxBottom > containerHeight) {
                        maxTopRatio = (containerHeight - downHeight);
                    } else {
                        maxTopRatio = maxTop;
                    }
                }
            }
            info.portraitCenterX = (maxLeftRatio + downWidth / 2) / landRealWidth;
            info.portraitCenterY = (maxTopRatio + downHeight / 2) / containerHeight;
        } else {
            final float containerHeight = container.getHeight();
            // Example: container height 1000 on a 1080x2160 screen gives a frame 1000 / 2160 *
            // 1080 = 500 wide, and a 200x100 view scales to 100x50. With landscapeCenterX 0.95 the
            // right edge 525 passes 500, so the left edge becomes 400 and the center (400 + 50) /
            // 500 = 0.9.
            float portraitRealWidth = containerHeight / realHeight * realWidth;
            float downWidth = getMeasuredWidth() * portraitRealWidth / containerHeight;
            float downHeight = getMeasuredHeight() * portraitRealWidth / containerHeight;
            float maxLeft = info.landscapeCenterX * portraitRealWidth - downWidth / 2;
            float maxTop = info.landscapeCenterY * containerHeight - downHeight / 2;
            float maxRight = info.landscapeCenterX * portraitRealWidth + downWidth / 2;
            float maxBottom = info.landscapeCenterY * containerHeight + downHeight / 2;
            if (downWidth >= portraitRealWidth) {
                maxLeftRatio = 0.0f;
            } else {
                if (maxLeft < 0) {
                    maxLeftRatio = 0.0f;
                } else {
                    if (maxRight > portraitRealWidth) {
                        maxLeftRatio = (portraitRealWidth - downWidth);
                    } else {
                        maxLeftRatio = maxLeft;
                    }
                }
            }
            if (downHeight >= containerHeight) {
                maxTopRatio = 0.0f;
            } else {
                if (maxTop < 0) {
                    maxTopRatio = 0.0f;
                } else {
                    if (maxBottom > containerHeight) {
                        maxTopRatio = (containerHeight - downHeight);
                    } else {
                        maxTopRatio = maxTop;
                    }
                }
            }
            info.landscapeCenterX = (maxLeftRatio + downWidth / 2) / portraitRealWidth;
            info.landscapeCenterY = (maxTopRatio + downHeight / 2) / containerHeight;
        }
    }

    /**
     * Ignores the parent's bounds, so FrameLayout gravity and margins have no effect. Because
     * getLayoutLeft/Top write clamped centers back, layout also normalizes the stored fractions.
     */
    @Override
    public void layout(int l, int t, int r, int b) {
        super.layout(getLayoutLeft(), getLayoutTop(),
                getLayoutLeft() + getMeasuredWidth(), getLayoutTop() + getMeasuredHeight());
    }

    /**
     * Example: container height 1000, view height 100, center 0.98 gives top 930. 930 + 100 passes
     * 1000, so the center is rewritten to 0.95 and the top becomes 900.
     */
    private int getLayoutTop() {
        if (container == null) {
            return 0;
        }
        int maxTop = (int) ((getCenterPercentY()) * container.getHeight() - getMeasuredHeight() / 2);
        int boundary = container.getHeight() - getMeasuredHeight();
        if (maxTop < 0) {
            setCenterPercentY(getMeasuredHeight() * 1.0f / 2 / container.getHeight());
            return 0;
        }
        if (getMeasuredHeight() + maxTop > container.getHeight()) {
            setCenterPercentY((container.getHeight() - getMeasuredHeight() * 1.0f / 2) / container.getHeight());
            return boundary;
        }
        return maxTop;
    }

    /**
     * Same as getLayoutTop for x, except that a view wider than the container goes to 0 without
     * its stored center changing.
     */
    private int getLayoutLeft() {
        if (container == null) {
            return 0;
        }
        if (getMeasuredWidth() > container.getWidth()) {
            return 0;
        } else {
            int maxLeft = (int) ((getCenterPercentX()) * container.getWidth() - getMeasuredWidth() / 2);
            int boundary = container.getWidth() - getMeasuredWidth();
            if (maxLeft < 0) {
                setCenterPercentX(getMeasuredWidth() * 1.0f / 2 / container.getWidth());
                return 0;
            }
            if (getMeasuredWidth() + maxLeft > container.getWidth()) {
                setCenterPercentX((container.getWidth() - getMeasuredWidth() * 1.0f / 2) / container.getWidth());
                return boundary;
            }
            return maxLeft;
        }
    }

    /**
     * A stored 0 counts as unset, so the other orientation's value is used instead. An item placed
     * in only one orientation appears at the same fraction in the other.
     */
    private float getCenterPercentX() {
        if (isLandscape()) {
            return info.landscapeCenterX == 0 ? info.portraitCenterX : info.landscapeCenterX;
        }
        return info.portraitCenterX == 0 ? info.landscapeCenterX : info.portraitCenterX;
    }

    private float getCenterPercentY() {
        if (isLandscape()) {
            return info.landscapeCenterY == 0 ? info.portraitCenterY : info.landscapeCenterY;
        }
        return info.portraitCenterY == 0 ? info.landscapeCenterY : info.portraitCenterY;
    }

    public T getInfo() {
        return info;
    }

    public boolean isLandscape() {
        return Analytics.isLandscape();
    }

    /**
     * 相应布局中心点发生改变
     */
    private void setCenterPercentX(float percent) {
        // With a unified layout both orientations share one position, so a drag in either moves
        // both.
        if (Analytics.isUnifiedLayout()) {
            info.landscapeCenterX = percent;
            info.portraitCenterX = percent;
        } else {
            if (isLandscape()) {
                info.landscapeCenterX = percent;
            } else {
                info.portraitCenterX = percent;
            }
        }
    }

    private void setCenterPercentY(float percent) {
        if (Analytics.isUnifiedLayout()) {
            info.landscapeCenterY = percent;
            info.portraitCenterY = percent;
        } else {
            if (isLandscape()) {
                info.landscapeCenterY = percent;
            } else {
                info.portraitCenterY = percent;
            }
        }
    }

    /**
     * @return whether the item has been dragged
     */
    public boolean isDragging() {
        return dragging;
    }
}
