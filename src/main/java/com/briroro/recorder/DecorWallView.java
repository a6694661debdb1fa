package com.briroro.recorder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A transparent view over the video that draws decoration items (captions, pictures). The focused
 * item shows a close handle (over its left top), an edit handle (over its right top) and a scale/rotate
 * handle (under its right bottom); items are dragged, scaled and turned by touch.
 */
public class DecorWallView<T extends DecorItem> extends View {
    protected final List<T> items = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Drawable[] handles = new Drawable[3];
    private final Drawable[] pressedHandles = new Drawable[3];
    private CaptionWallInteraction.InteractionListener listener;
    private T focusedItem;
    private boolean handlesVisible = true;
    private boolean editable = true;
    private boolean interactionEnabled = true;
    private T touchedItem;
    private CaptionWallInteraction.HandleType touchedType = CaptionWallInteraction.HandleType.None;
    private float downX, downY, lastX, lastY;
    private boolean moved;

    public DecorWallView(Context context) {
        super(context);
    }

    public View getView() {
        return this;
    }

    public void setInteractionListener(CaptionWallInteraction.InteractionListener listener) {
        this.listener = listener;
    }

    protected void setHandle(int index, int normal, int pressed) {
        handles[index] = getResources().getDrawable(normal);
        pressedHandles[index] = getResources().getDrawable(pressed);
    }

    public void setFocusedItem(T item) {
        focusedItem = item;
        invalidate();
    }

    public T getFocusedItem() {
        return focusedItem;
    }

    public void setHandlesVisible(boolean visible) {
        handlesVisible = visible;
        invalidate();
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        invalidate();
    }

    public void setInteractionEnabled(boolean enabled) {
        interactionEnabled = enabled;
    }

    public void refresh() {
        invalidate();
    }

    public void addItem(T item) {
        items.add(item);
        invalidate();
    }

    public T findItemById(long id) {
        for (T item : items) {
            if (item.id == id) {
                return item;
            }
        }
        return null;
    }

    public void removeItem(long id) {
        T item = findItemById(id);
        if (item != null) {
            items.remove(item);
            if (item == focusedItem) {
                focusedItem = null;
            }
            invalidate();
        }
    }

    public void clearItems() {
        items.clear();
        focusedItem = null;
        invalidate();
    }

    public void setItemHighlighted(long id, boolean highlighted) {
        T item = findItemById(id);
        if (item != null) {
            item.highlighted = highlighted;
            invalidate();
        }
    }

    /** Draw order follows ids; items whose id is not listed keep their place after the listed ones. */
    public void setItemOrder(List<Long> ids) {
        List<T> ordered = new ArrayList<>();
        for (Long id : ids) {
            T item = findItemById(id);
            if (item != null) {
                ordered.add(item);
            }
        }
        for (T item : items) {
            if (!ordered.contains(item)) {
                ordered.add(item);
            }
        }
        items.clear();
        items.addAll(ordered);
        invalidate();
    }

    /**
     * A handle's centre: at its corner's side, just above (or, the scale handle, below) the item so that
     * it hides none of it, and inside the wall so that it shows whole.
     */
    private float[] handlePoint(T item, int index) {
        RectF b = item.getBounds();
        int radius = handleRadius();
        float x = index == 0 ? b.left : b.right;
        float y = index == 2 ? b.bottom + radius : b.top - radius;
        double r = Math.toRadians(item.rotate);
        float dx = x - item.centerX, dy = y - item.centerY;
        float px = (float) (item.centerX + dx * Math.cos(r) - dy * Math.sin(r));
        float py = (float) (item.centerY + dx * Math.sin(r) + dy * Math.cos(r));
        return new float[]{Math.max(radius, Math.min(getWidth() - radius, px)),
                Math.max(radius, Math.min(getHeight() - radius, py))};
    }

    private int handleRadius() {
        return (int) (16 * getResources().getDisplayMetrics().density);
    }

    private CaptionWallInteraction.HandleType hitHandle(float x, float y) {
        if (focusedItem == null || !handlesVisible || !editable) {
            return CaptionWallInteraction.HandleType.None;
        }
        CaptionWallInteraction.HandleType[] types = {CaptionWallInteraction.HandleType.LEFT_TOP_HANDLE,
                CaptionWallInteraction.HandleType.RIGHT_TOP_HANDLE, CaptionWallInteraction.HandleType.SCALE_HANDLE};
        for (int i = 0; i < 3; i++) {
            float[] p = handlePoint(focusedItem, i);
            if (Math.hypot(x - p[0], y - p[1]) <= handleRadius()) {
                return types[i];
            }
        }
        return CaptionWallInteraction.HandleType.None;
    }

    /**
     * On a size change each item keeps its place and its size (by the wall's width) as fractions of
     * the wall, as the timeline holds them.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (oldw > 0 && oldh > 0) {
            for (T item : items) {
                item.centerX = item.centerX * w / oldw;
                item.centerY = item.centerY * h / oldh;
                item.scale = item.scale * w / oldw;
            }
        }
    }

    /** While the wall follows playback (not editable) it draws only its highlighted items, unframed. */
    @Override
    protected void onDraw(Canvas canvas) {
        for (T item : items) {
            if (!editable && !item.highlighted) {
                continue;
            }
            item.draw(canvas, paint);
            if (editable && (item.highlighted || item == focusedItem)) {
                canvas.save();
                canvas.rotate(item.rotate, item.centerX, item.centerY);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                paint.setColor(item.highlighted ? 0xffff7e14 : 0xffffffff);
                canvas.drawRect(item.getBounds(), paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.restore();
            }
        }
        if (focusedItem != null && handlesVisible && editable) {
            int r = handleRadius();
            for (int i = 0; i < 3; i++) {
                Drawable d = touchedItem == focusedItem && touchedType.ordinal() == i + 2 ? pressedHandles[i] : handles[i];
                if (d != null) {
                    float[] p = handlePoint(focusedItem, i);
                    d.setBounds((int) p[0] - r, (int) p[1] - r, (int) p[0] + r, (int) p[1] + r);
                    d.draw(canvas);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!interactionEnabled || !isEnabled() || !editable) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                moved = false;
                touchedType = hitHandle(x, y);
                touchedItem = null;
                if (touchedType != CaptionWallInteraction.HandleType.None) {
                    touchedItem = focusedItem;
                } else {
                    for (int i = items.size() - 1; i >= 0; i--) {
                        if (items.get(i).contains(x, y)) {
                            touchedItem = items.get(i);
                            touchedType = CaptionWallInteraction.HandleType.FOCUSED_ITEM;
                            break;
                        }
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.hypot(x - downX, y - downY) > 8) {
                    moved = true;
                }
                if (moved && touchedItem != null && editable) {
                    if (touchedType == CaptionWallInteraction.HandleType.SCALE_HANDLE) {
                        adjust(touchedItem, x, y);
                        if (listener != null) {
                            listener.onItemAdjusting(touchedItem, touchedType);
                        }
                    } else if (touchedType == CaptionWallInteraction.HandleType.FOCUSED_ITEM && touchedItem == focusedItem) {
                        touchedItem.centerX += x - lastX;
                        touchedItem.centerY += y - lastY;
                    }
                    invalidate();
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    if (moved && touchedItem != null) {
                        listener.onItemChanged(touchedItem, touchedItem);
                    } else if (!moved) {
                        listener.onItemTouched(touchedItem != null ? touchedItem : focusedItem, touchedType);
                    }
                }
                touchedItem = null;
                touchedType = CaptionWallInteraction.HandleType.None;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                touchedItem = null;
                touchedType = CaptionWallInteraction.HandleType.None;
                invalidate();
                return true;
            default:
                return false;
        }
    }

    /** The scale handle follows the finger: distance to the center scales, angle turns. */
    private void adjust(T item, float x, float y) {
        double before = Math.hypot(lastX - item.centerX, lastY - item.centerY);
        double after = Math.hypot(x - item.centerX, y - item.centerY);
        if (before > 1) {
            item.scale *= (float) (after / before);
        }
        double a0 = Math.atan2(lastY - item.centerY, lastX - item.centerX);
        double a1 = Math.atan2(y - item.centerY, x - item.centerX);
        item.rotate += (float) Math.toDegrees(a1 - a0);
    }
}
