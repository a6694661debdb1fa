/*
 * A FrameLayout that places a WatermarkContainer and a ControllerBar on top of each other, with
 * the bar pinned to the bottom-right corner. Watermark items are created, edited, selected and
 * removed by int id, and each of these calls is passed straight to the container. Confirm and
 * cancel taps on the bar go through an internal listener. On confirm it refreshes the container's
 * orientation, and on cancel it reports to Analytics. It then relays the event to an optional
 * ControllerClickListener. notifyControllerClick runs the same cancel path from code.
 */
package com.briroro.recorder.main.settings.watermarkpersonalize.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.briroro.recorder.Analytics;
import com.briroro.recorder.DeleteConfirmEvent;
import com.briroro.recorder.BaseItemInfo;
import com.briroro.recorder.TextItemInfo;
import com.briroro.recorder.ControllerBar;
import com.briroro.recorder.WatermarkContainer;

import java.util.List;

/**
 * 自定义水印的view
 */

public class PersonalizedWaterMarkView extends FrameLayout {

    private WatermarkContainer waterMarkView;
    private ControllerBar controllerBar;
    private ControllerClickListener controllerClickListener;

    /**
     * Each callback runs its local step before it relays the event, and it skips the relay when no
     * listener has been set.
     */
    private ControllerBar.ControllerListener itemClickListener = new ControllerBar.ControllerListener() {
        @Override
        public void onConfirmClicked(View view) {
            waterMarkView.refreshOrientation();
            if (controllerClickListener != null) {
                controllerClickListener.onControllerConfirm();
            }
        }

        @Override
        public void onCancelClicked(View view) {
            Analytics.reportControllerCancel();
            if (controllerClickListener != null) {
                controllerClickListener.onControllerCancel();
            }
        }
    };

    public PersonalizedWaterMarkView(Context context) {
        this(context, null);
    }

    public PersonalizedWaterMarkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PersonalizedWaterMarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * The container is added before the bar, so FrameLayout draws the bar above the watermarks.
     */
    private void initViews(Context context) {
        waterMarkView = new WatermarkContainer(context);
        controllerBar = new ControllerBar(context);

        // WRAP_CONTENT with RIGHT|BOTTOM gravity keeps the bar its own size in the lower-right
        // corner instead of filling the frame.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        controllerBar.setLayoutParams(params);
        controllerBar.setOnItemClickedListener(itemClickListener);

        addView(waterMarkView);
        addView(controllerBar);
    }

    public List<BaseItemInfo> getItemInfos() {
        return waterMarkView.getItemInfos();
    }

    public void setItemInfos(List<BaseItemInfo> infos) {
        waterMarkView.setItems(infos);
    }

    public TextItemInfo createItem(String text) {
        return waterMarkView.addTextItem(text);
    }

    public void setItemSize(int id, float scale) {
        waterMarkView.setItemTextSize(id, scale);
    }

    public void setItemColor(int id, int color) {
        waterMarkView.setItemTextColor(id, color);
    }

    public void setItemText(int id, String text) {
        waterMarkView.setItemText(id, text);
    }

    /**
     * Calls the five-argument addImageItem, which takes an explicit width and height. It returns
     * the container's DeleteConfirmEvent, or null only when the container field is null.
     */
    public DeleteConfirmEvent replaceImageWatermark(String text, float x, float y, int width, int height) {
        if (waterMarkView != null) {
            return waterMarkView.addImageItem(text, x, y, width, height);
        } else {
            return null;
        }
    }

    /**
     * Calls the three-argument addImageItem with a position only, and has the same null result as
     * replaceImageWatermark.
     */
    public DeleteConfirmEvent addImageWatermark(String text, float x, float y) {
        if (waterMarkView != null) {
            return waterMarkView.addImageItem(text, x, y);
        } else {
            return null;
        }
    }

    public void resizeWatermark(float x, float y, int id) {
        if (waterMarkView != null) {
            waterMarkView.setImageCenter(x, y, id);
        }
    }

    /**
     * Returns the container's isItemDragging result for the given id.
     */
    public boolean isItemVisible(int id) {
        return waterMarkView.isItemDragging(id);
    }

    public int deleteWatermark(int id) {
        return waterMarkView.removeItem(id);
    }

    public void selectWatermark(int id) {
        waterMarkView.selectItem(id);
    }

    public BaseItemInfo getWatermark(int id) {
        return waterMarkView.getItemInfo(id);
    }

    public void setOnControllerClickedListener(ControllerClickListener listener) {
        this.controllerClickListener = listener;
    }

    /**
     * Does exactly what the bar's cancel button does, the Analytics report and then
     * onControllerCancel, so callers can trigger a cancel without a tap.
     */
    public void notifyControllerClick() {
        Analytics.reportControllerCancel();
        if (controllerClickListener != null) {
            controllerClickListener.onControllerCancel();
        }
    }

    public void setControllerEnabled(boolean enable) {
        controllerBar.setControllerEnabled(enable);
    }


    /**
     * Receives the bar's confirm and cancel events; only one listener is held, and setting a new
     * one replaces the old.
     */
    public interface ControllerClickListener {
        void onControllerConfirm();

        void onControllerCancel();
    }
}
