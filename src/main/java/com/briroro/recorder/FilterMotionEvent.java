/*
 * Copies the position of each pointer and the masked action out of an Android MotionEvent, so
 * filters can shift or rewrite the positions without touching the original event. The positions
 * are kept in parallel arrays indexed by pointer position.
 */
package com.briroro.recorder;

import android.view.MotionEvent;

import java.util.Arrays;

public class FilterMotionEvent {
    private float[] xArr;
    private float[] yArr;
    private int action;
    private int pointCount;

    public FilterMotionEvent(MotionEvent e) {
        pointCount = e.getPointerCount();
        xArr = new float[pointCount];
        yArr = new float[pointCount];
        for (int i = 0; i < pointCount; i++) {
            xArr[i] = e.getX(i);
            yArr[i] = e.getY(i);
        }
        // The masked action has the pointer-index bits removed.
        action = e.getActionMasked();
    }

    /**
     * Indices at or beyond the pointer count are ignored.
     */
    public void setX(int index, float x) {
        if (index >= pointCount) return;
        xArr[index] = x;
    }

    public void setY(int index, float y) {
        if (index >= pointCount) return;
        yArr[index] = y;
    }

    public int getAction() {
        return action;
    }

    /**
     * The no-argument getters read the first pointer.
     */
    public float getX() {
        return getX(0);
    }

    public float getX(int index) {
        return xArr[index];
    }

    public float getY() {
        return getY(0);
    }

    public float getY(int index) {
        return yArr[index];
    }

    public final int getPointerCount() {
        return pointCount;
    }

    /**
     * Shifts every pointer by the same (dx, dy).
     */
    public void offset(float dx, float dy) {
        for (int i = 0; i < pointCount; i++) {
            xArr[i] += dx;
            yArr[i] += dy;
        }
    }

    @Override
    public String toString() {
        return "FilterMotionEvent{" +
                "xArr=" + Arrays.toString(xArr) +
                ", yArr=" + Arrays.toString(yArr) +
                ", action=" + action +
                ", pointCount=" + pointCount +
                '}';
    }
}
