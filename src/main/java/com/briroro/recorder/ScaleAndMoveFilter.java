/*
 * Zooms and pans its input with two-finger gestures, keeping the scale between 1 and 2, and
 * renders the visible part into its own offscreen texture. Touch events update scale and
 * offsetX/offsetY, and updateMatrix turns them into displayRect, the scaled content relative to
 * the visible area, and clipRect, the visible area centered in the view. draw renders the input
 * into a texture the size of clipRect, using displayRect as the viewport, so content outside the
 * clip is cut off; getOutputTexture then returns that texture. At scale 1 the filter does not draw
 * and passes the base output through.
 */
package com.briroro.recorder;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.view.MotionEvent;

public class ScaleAndMoveFilter extends BaseFilter {
    /**
     * Size of the image being zoomed; viewWidth/viewHeight come from onSizeChanged, and all four
     * must be nonzero before updateMatrix does anything.
     */
    private int contentWidth;
    private int contentHeight;
    private int viewWidth;
    private int viewHeight;
    /**
     * Size the offscreen texture was last created at; draw recreates it when clipRect changes
     * size.
     */
    private int bufferWidth = 0;
    private int bufferHeight = 0;

    private int[] framebufferIds = new int[1];
    private int[] textureIds = new int[1];

    /**
     * onTouchEvent clamps this to [1, 2] and setScale does not; 1 means not zoomed, which turns
     * drawing off.
     */
    private float scale = 1f;
    /**
     * Pan in view pixels, added to displayRect and bounded so the scaled content still covers the
     * clip.
     */
    private float offsetX;
    private float offsetY;

    /**
     * displayRect is where the scaled content lies relative to clipRect and serves as the draw
     * viewport; clipRect is the visible area centered in the view and sets the offscreen texture
     * size.
     */
    private RectF displayRect = new RectF();
    private Rect clipRect = new Rect();
    private Matrix matrix = new Matrix();
    /**
     * Midpoint of the two fingers at the last handled event, the start point of each pan step.
     */
    private PointF lastCenter = new PointF();
    /**
     * Finger distance the next zoom step is measured against; set on ACTION_POINTER_DOWN and after
     * each applied step.
     */
    private float baseDistance;
    private ScaleListener listener;
    /**
     * Scratch values for normalizePoint.
     */
    private float pointX;
    private float pointY;

    public interface ScaleListener {
        void onTouchScaleAndMove();
    }

    @Override
    protected void onInit() {
        initProgramFromRes(ShaderRes.Shaders.base_vert, ShaderRes.Shaders.base_frag);
        setFlipped(true); // fbo 渲染的是需要翻转
    }

    @Override
    protected void onSizeChanged(int width, int height) {
        // Only a real change in view size resets zoom and pan.
        if (viewWidth == width && viewHeight == height) {
            return;
        }
        viewWidth = width;
        viewHeight = height;
        // Leaves displayRect and clipRect as they were; with the scale back at 1, draw returns
        // early anyway.
        resetTransform();
    }

    @Override
    public void draw() {
        // Nothing is drawn until the image is zoomed and updateMatrix has produced non-empty
        // rects.
        if (!shouldDraw() ||
                clipRect.width() <= 0 || clipRect.height() <= 0 ||
                displayRect.width() <= 0 || displayRect.height() <= 0) {
            return;
        }

        if (bufferWidth != clipRect.width() || bufferHeight != clipRect.height()) {
            try {
                FrameBufferUtil.createFrameBuffer(framebufferIds, textureIds, clipRect.width(), clipRect.height());
            } catch (Exception e) {
                handleError("ScaleAndMoveFilter:draw()", e);
                return;
            }
            bufferWidth = clipRect.width();
            bufferHeight = clipRect.height();
        }

        FrameBufferUtil.bindFrameBuffer(framebufferIds[0], textureIds[0]);

        // displayRect can begin at negative coordinates and be larger than the texture, so only
        // the part lying over the clip stays in the texture.
        GLES20.glViewport((int) displayRect.left, (int) displayRect.top, (int) displayRect.width(), (int) displayRect.height());
        super.draw();
        FrameBufferUtil.unbindFrameBuffer();
        // Restores the full view viewport for later filters.
        GLES20.glViewport(0, 0, viewWidth, viewHeight);
    }

    @Override
    public int getOutputTexture() {
        return shouldDraw() ? textureIds[0] : super.getOutputTexture();
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        // Deletes the offscreen framebuffer and texture along with the base resources.
        FrameBufferUtil.deleteFrameBuffer(framebufferIds[0], textureIds[0]);
    }

    /**
     * A new content size drops any zoom and pan.
     */
    public void setContentSize(int width, int height) {
        if (contentWidth == width && contentHeight == height) {
            return;
        }
        contentWidth = width;
        contentHeight = height;
        resetTransform();
    }

    private void resetTransform() {
        scale = 1f;
        offsetX = 0;
        offsetY = 0;
    }

    /**
     * Stores the value even before the sizes are known, but only recomputes the rects and requests
     * a render once all sizes are valid; there is no clamping here.
     */
    public void setScale(float value) {
        if (scale == value) return;
        scale = value;
        if (!isSizeValid()) return;
        updateMatrix();
        requestRender();
    }

    /**
     * Acts only while zoomed: it returns to scale 1 with no pan and requests a render, after which
     * the filter stops drawing.
     */
    public void runPendingTasks() {
        if (!shouldDraw()) return;
        scale = 1f;
        offsetX = 0;
        offsetY = 0;
        requestRender();
    }

    public void setListener(ScaleListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(FilterMotionEvent event) {
        // Ignored after an error or before the content size is known; single-finger events return
        // false, so a dispatcher can offer them to other filters.
        if (hasError()) return false;
        if (contentWidth == 0 || contentHeight == 0) return false;
        // 只处理双指手势
        if (event.getPointerCount() < 2) return false;
        int action = event.getAction();
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() > 1) {
            // 缩放
            float distance = getDistance(event);
            // Zoom only moves toward a limit it has not reached yet: spreading while below 2,
            // pinching while above 1.
            if ((distance > baseDistance && scale < 2) ||
                    distance < baseDistance && scale > 1) {
                float targetScale = distance / baseDistance;
                // Damps the finger ratio: spreading to 1.2 times the base distance gives 1.1 and
                // pinching to 0.8 gives 0.9; above 1 only the fractional part counts, so a ratio
                // of 2.4 gives 1.2.
                if (targetScale > 1) {
                    targetScale = targetScale % 1 / 2f + 1; // 缩放灵敏度
                } else if (targetScale < 1) {
                    targetScale = 1 - (1 - targetScale) / 2; // 缩放灵敏度
                }
                float delta = 1 - targetScale;
                // Changes of 1% or less are dropped without moving baseDistance, so slow finger
                // motion builds up until it passes that threshold.
                if (Math.abs(delta) > 0.01) {
                    float nextScale = scale * targetScale;
                    // Clamped to [1, 2].
                    if (nextScale > 2) {
                        nextScale = 2;
                    } else if (nextScale < 1) {
                        nextScale = 1;
                    } else {
                        nextScale = scale * targetScale;
                    }
                    // 缩放校正中心点
                    float scaledWidth = (contentWidth * nextScale);
                    float scaledHeight = (contentHeight * nextScale);
                    // 先计算左右移动的偏移
                    if (scaledWidth <= viewWidth) {
                        offsetX = 0;
                    } else {
                        // Scales the pan with the change in zoom: offsetX becomes offsetX * (1 +
                        // nextScale - scale), so 100 going from scale 1.5 to 1.6 becomes 110; it
                        // is zeroed when the scaled content fits the view width.
                        offsetX = offsetX - (scale - nextScale) * offsetX;
                    }
                    // 再计算上下移动的校正
                    if (scaledHeight <= viewHeight) {
                        offsetY = 0;
                    } else {
                        offsetY = offsetY - (scale - nextScale) * offsetY;
                    }
                    scale = nextScale;
                    // The applied step becomes the reference for the next move.
                    baseDistance = distance;
                    updateMatrix();
                }
            }
            // Panning runs on every two-finger move while zoomed, after any zoom step.
            if (scale != 1) {
                // 移动
                float currentX = (event.getX(0) + event.getX(1)) / 2;
                float currentY = (event.getY(0) + event.getY(1)) / 2;

                float spanX = currentX - lastCenter.x;
                float spanY = currentY - lastCenter.y;

                // These locals shadow the fields: finger travel divided by scale, so panning moves
                // more slowly at higher zoom, while this.offsetX holds the stored pan.
                float offsetX = spanX / scale;
                float offsetY = spanY / scale;

                float scaledWidth = (contentWidth * scale);
                float scaledHeight = (contentHeight * scale);
                if (scaledWidth > viewWidth) {
                    // The pan stays within half the overflow: content 1500 wide in a 1000 view
                    // gives bounds of ±250, which keeps displayRect spanning the whole 1000-wide
                    // clip.
                    float boundX = (scaledWidth - viewWidth) / 2;
                    if (this.offsetX + offsetX > boundX) {
                        this.offsetX = boundX;
                    } else if (this.offsetX + offsetX < -boundX) {
                        this.offsetX = -boundX;
                    } else {
                        this.offsetX += offsetX;
                    }
                    updateMatrix();
                }
                if (scaledHeight > viewHeight) {
                    float boundY = (scaledHeight - viewHeight) / 2;
                    if (this.offsetY + offsetY > boundY) {
                        this.offsetY = boundY;
                    } else if (this.offsetY + offsetY < -boundY) {
                        this.offsetY = -boundY;
                    } else {
                        this.offsetY += offsetY;
                    }
                    updateMatrix();
                }
            }
            // Saved even when not zoomed, so panning starts from the current finger midpoint once
            // zooming begins.
            lastCenter.x = (event.getX(0) + event.getX(1)) / 2;
            lastCenter.y = (event.getY(0) + event.getY(1)) / 2;
        } else if (event.getAction() == MotionEvent.ACTION_POINTER_DOWN) {
            // 记录缩放基本距离
            if (event.getPointerCount() > 1) {
                // A second finger starts the gesture: its distance and midpoint become the
                // references for later moves, and the listener is told a gesture began.
                baseDistance = getDistance(event);
                lastCenter.x = (event.getX(0) + event.getX(1)) / 2;
                lastCenter.y = (event.getY(0) + event.getY(1)) / 2;
                if (listener != null) {
                    listener.onTouchScaleAndMove();
                }
            } else {
                return false;
            }

        } else return false;
        // When GroupFilter dispatches the event, returning true makes it route the rest of the
        // gesture here.
        return true;
    }

    private float getDistance(FilterMotionEvent event) {
        float x0 = event.getX(0);
        float y0 = event.getY(0);
        float x1 = event.getX(1);
        float y1 = event.getY(1);
        return (float) Math.sqrt((x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1));
    }

    /**
     * Scales the content rect about its own center, caps the result at the view size to get the
     * clip, and centers the clip in the view; the scaled rect is then centered on the clip and
     * shifted by the pan. With content and view both 1000x500 at scale 1.5, the scaled size is
     * 1500x750, the clip is (0, 0, 1000, 500), and displayRect is (-250, -125, 1250, 625) plus the
     * offsets.
     */
    private void updateMatrix() {
        if (!isSizeValid()) return;
        displayRect.set(0, 0, contentWidth, contentHeight);
        matrix.reset();
        matrix.setScale(scale, scale, displayRect.centerX(), displayRect.centerY());
        matrix.mapRect(displayRect);

        int w = (int) (displayRect.width());
        int h = (int) (displayRect.height());
        int width = Math.min(w, viewWidth);
        int height = Math.min(h, viewHeight);
        if (clipRect.width() != width || clipRect.height() != height) {
            int clipX = (viewWidth - width) / 2;
            int clipY = (viewHeight - height) / 2;
            clipRect.set(clipX, clipY, clipX + width, clipY + height);
        }
        // width() is still the scaled width here because it is read before left changes; right and
        // bottom are then rebuilt from w and h.
        displayRect.left = -((displayRect.width() - width) / 2f);
        displayRect.top = -((displayRect.height() - height) / 2f);
        displayRect.right = displayRect.left + w;
        displayRect.bottom = displayRect.top + h;
        displayRect.offset(offsetX, offsetY);
    }

    private boolean isSizeValid() {
        return contentWidth != 0 && contentHeight != 0 && viewWidth != 0 && viewHeight != 0;
    }

    @Override
    public boolean shouldDraw() {
        // Not drawn at scale 1, so an unzoomed image passes through untouched.
        return super.shouldDraw() && scale != 1;
    }

    public Rect getClipRect() {
        return clipRect;
    }

    /**
     * Converts a point given as fractions of the clip rect into fractions of the whole scaled
     * content, in place. With a 1000-wide clip and displayRect at left -250 and width 1500, x 0
     * maps to 250 / 1500 ≈ 0.167, and x 0.5 stays 0.5.
     */
    public void normalizePoint(PointF point) {
        pointX = point.x * clipRect.width();
        pointY = point.y * clipRect.height();

        pointX = pointX - displayRect.left;
        pointY = pointY - displayRect.top;
        point.x = pointX / displayRect.width();
        point.y = pointY / displayRect.height();
    }

    @Override
    protected String getLogTag() {
        return getClass().getName();
    }
}
