/*
 * Renders an OverlayLayer into a BitmapFrame that serves as this timeline effect's image. A frame
 * is drawn only while both the ObservableFlag and the layer's own visibility are true; otherwise
 * the frame is marked hidden. With rate > 0, a java.util.Timer drives rendering at a fixed period.
 * With rate 0 or less, change callbacks from the flag and the layer drive it instead. release
 * stops the timer and detaches from both sources.
 */
package com.briroro.recorder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 创建一个目标装饰的绘制器
 */
public class GoalDecorationRenderer extends TimelineEffect<BitmapFrame> implements OverlayLayer.Listener , ObservableFlag.Listener {

    private final OverlayLayer drawer;
    private final ObservableFlag conditionSource;
    private final Timer timer;
    private Canvas canvas;
    /**
     * Written from the layer callback and read in renderFrame, which may run on the Timer's own
     * thread; starts false, so nothing is drawn until the layer reports visible.
     */
    private volatile boolean visible;

    public GoalDecorationRenderer(float x, float y, int width, int height, float scale, float aspectRatio, final ObservableFlag conditionSource, OverlayLayer drawer, long rate) {
        super();
        this.drawer = drawer;
        this.conditionSource = conditionSource;

        this.enabled = true;
        this.anchorX = x;
        this.anchorY = y;
        this.scale = scale;
        this.aspectRatio = aspectRatio;

        this.canvas = new Canvas();
        this.data = new BitmapFrame(width, height);
        // Stays hidden until a renderFrame call finds both conditions true.
        this.data.setHidden(true);
        drawer.setListener(this);

        // 定时渲染
        if (rate > 0) {
            final TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    renderFrame();
                }
            };
            timer = new Timer();
            // Runs renderFrame on the Timer thread immediately, then every rate milliseconds.
            timer.schedule(task, 0, rate);
        } else {
            timer = null;
            // Without a timer, rendering happens only when the flag or the layer reports a change.
            conditionSource.addListener(this);
        }
    }

    private void renderFrame() {
        boolean condition = (conditionSource.getValue() && visible);
        this.data.setHidden(!condition);
        if (!condition) {
            return;
        }
        Bitmap image = this.data.obtainBitmap();
        // A null bitmap skips this frame but leaves it unhidden.
        if (image == null) {
            return;
        }
        this.canvas.setBitmap(image);
        // Clears the reused bitmap to fully transparent so the previous frame's pixels don't show
        // through the new drawing.
        this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        this.drawer.draw(this.canvas);
        this.canvas.save();
        this.data.postBitmap(image);
    }

    @Override
    public void onChanged(OverlayLayer drawer, boolean visible) {
        this.visible = visible;
        if (timer == null) {
            renderFrame();
        }
    }

    @Override
    public void onChanged(ObservableFlag flag) {
        Logger.log("dydec", "onDisplayConditionChanged " + flag.getClass().getSimpleName() + " " + flag.getValue());
        if (timer == null) {
            renderFrame();
        }
    }

    /** The last frame drawn, or null while the frame is hidden. */
    @Override
    public Bitmap getBitmap(long timeUs) {
        return this.data.getBitmap();
    }

    /**
     * Stops the timer if there is one, then detaches from the flag and the layer; call once the
     * effect is no longer used.
     */
    public void release() {
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.conditionSource.removeListener(this);
        this.drawer.setListener(null);
        this.drawer.update();
    }
}
