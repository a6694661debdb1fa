/*
 * Callbacks a presenter uses to drive the view that holds the live components: remove or show
 * views by id, move them to new locations, react to orientation changes, and show or hide the
 * whole set.
 */
package com.briroro.recorder;

import android.graphics.RectF;
import android.util.SparseArray;

public interface LiveComponentView {

    void removeView(int viewId);

    void setViewVisible(int viewId, boolean visible);

    void updateLocations(SparseArray<RectF> locations);

    void onOrientationChanged(boolean landscape, boolean adjustLocation);

    void onShow();

    void onHide();
}
