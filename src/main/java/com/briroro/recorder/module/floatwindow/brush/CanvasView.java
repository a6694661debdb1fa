/*
 * Lets the user draw freehand, painting each touch segment straight onto an offscreen ARGB bitmap
 * that onDraw copies to the screen. Every gesture is also recorded as a Stroke whose points are
 * stored as fractions of the view size. This lets undo wipe the bitmap and replay the remaining
 * strokes at the current size. Brush and eraser share one paint; eraser mode sets a CLEAR transfer
 * mode, which makes pixels transparent instead of coloring them. onSizeChanged must run before
 * touches, because drawing needs bitmapCanvas and normalising points needs a nonzero size.
 */
package com.briroro.recorder.module.floatwindow.brush;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.briroro.recorder.BrushPrefs;
import com.briroro.recorder.FenixRecorderApplication;
import com.briroro.recorder.Logger;

import java.util.ArrayList;
import java.util.List;

public class CanvasView extends View {

    private static PorterDuffXfermode CLEAR_XFERMODE = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

    private Bitmap bitmap;
    private Canvas bitmapCanvas;
    private Paint bitmapPaint;
    private Paint strokePaint;
    private Paint redrawPaint;
    private Paint eraserPaint;
    private Stroke currentStroke;
    private int viewWidth;
    private int viewHeight;
    private PointF lastPoint;
    // 0: brush, 1: eraser
    private int mode=0;
    /**
     * Sets the color and width of the live paint only. Recorded strokes store the BrushPrefs size
     * and color read at touch down, and undo replays them with those values.
     */
    public void setColor(int color){
        strokePaint.setColor(color);
    }

    public void setWidth(int   width){
        strokePaint.setStrokeWidth(width);
    }

    private List<Stroke> strokes = new ArrayList<>();

    public CanvasView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints();
    }

    /**
     * 1 - mode flips 0 to 1 and 1 to 0. The new mode is returned and is also stamped on strokes
     * started afterwards.
     */
    public int toggleMode(){
        mode = 1-mode;
        if(mode == 0){
            strokePaint.setXfermode(null);
        }else if(mode == 1){
            strokePaint.setXfermode(CLEAR_XFERMODE);
        }
        return mode;
    }
    public int getMode(){
        return mode;
    }
    public CanvasView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CanvasView(Context context) {
        this(context, null);
    }

    private void initPaints() {
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        lastPoint = new PointF();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        // A zero or negative size is ignored, leaving the previous bitmap and dimensions in place.
        if (w <= 0 || h <= 0) return;

        viewWidth = w;
        viewHeight = h;

        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
        } else {
            // Later sizes rescale the existing drawing: going from 1080x1920 to 540x960 gives sx =
            // sy = 0.5. A zero old dimension leaves the scale at 1.
            float sx = 1F, sy = 1F;
            if (oldW != 0 && oldH != 0) {
                sx = w * 1F / oldW;
                sy = h * 1F / oldH;
            }
            Matrix matrix = new Matrix();
            matrix.setScale(sx, sy);
            Bitmap bitmap = this.bitmap;
            this.bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // The canvas is pointed at the new bitmap before the old one is recycled, so no
            // drawing targets a recycled bitmap.
            bitmapCanvas.setBitmap(this.bitmap);
            bitmap.recycle();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        float x = event.getX();
        float y = event.getY();
        final int action = event.getAction();

        switch (action) {
            case MotionEvent.ACTION_DOWN:{
                lastPoint.set(x, y);
                // Width and color for the record are read from BrushPrefs, while the lines drawn
                // below use strokePaint's current settings.
                startStroke(BrushPrefs.getInstance(FenixRecorderApplication.getAppContext()).getSize(),
                        BrushPrefs.getInstance(FenixRecorderApplication.getAppContext()).getColor(),
                        mode);
                addPointToStroke(x, y);
            }
            break;
            case MotionEvent.ACTION_MOVE:
            {
                bitmapCanvas.drawLine(lastPoint.x, lastPoint.y, x, y, strokePaint);
                lastPoint.set(x, y);
                addPointToStroke(x, y);
            }
            break;
            case MotionEvent.ACTION_UP:
            {
                // An up event at the same spot as the last point draws a dot, so a tap leaves a
                // mark; otherwise the final segment is drawn.
                if (lastPoint.x == x && lastPoint.y == y) {
                    // draw point
                    bitmapCanvas.drawPoint(x, y, strokePaint);
                } else {
                    bitmapCanvas.drawLine(lastPoint.x, lastPoint.y, x, y, strokePaint);
                }
                addPointToStroke(x, y);

            }
            break;
        }
        // redraw
        invalidate();

        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0F, 0F, bitmapPaint);
        }
    }

    /**
     * Undo rebuilds the bitmap rather than reversing pixels. It drops the newest stroke, clears
     * every pixel with a CLEAR rect, then redraws each remaining stroke in order. When no strokes
     * remain, only the clear happens.
     */
    public void undo(){
        Logger.log("CanvasView","revoke");
        if(strokes.size()>=1) {
            strokes.remove(strokes.size() - 1);
        }
        Logger.log("CanvasView","Frame size:"+strokes.size());
        if(eraserPaint == null){
            eraserPaint = new Paint();
            eraserPaint.setColor(Color.WHITE);

            eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }
        bitmapCanvas.drawRect(0,0,viewWidth,viewHeight,eraserPaint);
        if(strokes.size()==0){
            invalidate();
            return;
        }
        if(redrawPaint == null){
            // Created once as a copy of strokePaint. Each Stroke.draw overwrites its color, width
            // and transfer mode, leaving the live paint untouched.
            redrawPaint = new Paint(strokePaint);
        }
        for(int i=0;i<strokes.size();i++){
            strokes.get(i).draw(bitmapCanvas,redrawPaint,viewWidth,viewHeight);
        }
        invalidate();
    }

    private void addPointToStroke(float x, float y) {
        // Stored as fractions of the view size, e.g. x = 540 in a 1080-wide view becomes 0.5,
        // which Stroke.draw multiplies back by the width at replay.
        PointF pointD = new PointF(x / viewWidth, y / viewHeight);
        if (currentStroke != null) {
            currentStroke.addPoint(pointD);
        }
    }

    static class Stroke{
        private int width;
        private int color;
        private int eraseMode;

        Stroke(int width, int color, int eraseMode) {
            this.width = width;
            this.color = color;
            this.eraseMode = eraseMode;
        }

        private List<PointF> points = new ArrayList<>();

        void addPoint(PointF point){
            points.add(point);
        }

        /**
         * Draws each consecutive pair of points, so a stroke needs at least two points to show
         * anything. A pair at the same position is drawn as a dot.
         */
        void draw(Canvas canvas,Paint paint,float scaleX,float scaleY){
            paint.setColor(color);
            paint.setStrokeWidth(width);
            if(eraseMode==0){
                paint.setXfermode(null);
            }else{
                paint.setXfermode(CLEAR_XFERMODE);
            }
            for(int i=0;i<points.size()-1;i++){
                PointF first= points.get(i);
                PointF second = points.get(i+1);
                if(first.x ==second.x&&first.y ==second.y){
                    canvas.drawPoint(first.x*scaleX,first.y*scaleY,paint);
                }else{
                    canvas.drawLine(first.x*scaleX,first.y*scaleY,second.x*scaleX,second.y*scaleY,paint);
                }
            }
        }
    }

    /**
     * A new Stroke is made unless the current one has no points; in both cases currentStroke is
     * appended to strokes.
     */
    private void startStroke(int width, int color, int eraseMode){
        if(currentStroke == null){
            currentStroke = new Stroke(width,color,eraseMode);
        }else{
            // an empty stroke is reused
            if(currentStroke.points.size() > 0 ){
                currentStroke = new Stroke(width,color,eraseMode);
            }
        }
        strokes.add(currentStroke);
    }
}
