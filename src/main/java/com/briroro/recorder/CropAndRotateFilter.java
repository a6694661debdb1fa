/*
 * Renders the input texture into its own framebuffer after cropping it by a normalized region and
 * rotating it by a multiple of 90 degrees, and offers that framebuffer's texture as output.
 * setInputSize, setCropRegion, setRotation and onSizeChanged each recompute the layout. outputRect
 * is the largest rectangle with the cropped, rotated aspect that fits centered in the view.
 * displayRect is the viewport that scales the whole frame so that only the crop falls inside the
 * framebuffer. When neither a crop nor a rotation is set, nothing is drawn and getOutputTexture
 * passes the input texture through.
 */
package com.briroro.recorder;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;

import com.briroro.recorder.Res.Shaders;

/**
 * 裁剪和旋转输入纹理，结果绘制到帧缓冲。
 * 裁剪前需要设置原始尺寸和裁剪矩形。
 */
public class CropAndRotateFilter extends BaseFilter {
    private int inputWidth, inputHeight;
    /**
     * Fractions of the rotated frame's width and height; null means no crop. A copy is stored.
     */
    private RectF cropRegion;
    private Rect displayRect;
    /**
     * Centered in the view. Its size is also the framebuffer size.
     */
    private Rect outputRect;
    private int rotation;
    private int viewWidth;
    private int viewHeight;
    /**
     * Scratch values used only by mapPoint.
     */
    private float tmpValue;
    private float scaleY;
    private float scaleX;

    /**
     * Framebuffer and its color texture, created lazily in draw.
     */
    private int[] fboId = new int[1];
    private int[] fboTexture = new int[1];
    /**
     * Size the framebuffer was last built for; 0 forces a build on the next draw.
     */
    private int lastWidth = 0;
    private int lastHeight= 0;

    public CropAndRotateFilter() {
        displayRect = new Rect();
        outputRect = new Rect();
    }

    @Override
    protected void onInit() {
        this.initProgramFromRes(Shaders.base_vert, Shaders.base_frag);
        // Draws with the vertically mirrored texture coordinates.
        this.setFlipped(true);
    }

    @Override
    protected void onSizeChanged(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.updateLayout();
    }

    @Override
    public void draw() {
        // Skips everything when shouldDraw is false or either rect is empty, for example before
        // both the input size and the view size are known. The framebuffer is rebuilt only when
        // outputRect's size changes; if the build fails, the error latches and lastWidth keeps its
        // old value. The viewport is set to displayRect because BaseFilter.draw sets none, and is
        // restored to the full view afterwards.
        if(this.shouldDraw() && this.outputRect.width() > 0 && this.outputRect.height() > 0 && this.displayRect.width() > 0 && this.displayRect.height() > 0) {
            if(lastWidth != this.outputRect.width() || lastHeight != this.outputRect.height()){
                try {
                    FrameBufferUtil.createFrameBuffer(fboId,fboTexture, this.outputRect.width(), this.outputRect.height());
                }catch (Exception e){
                    this.handleError("CropAndRotateFilter:draw()", e);
                    return;
                }

                lastWidth = this.outputRect.width();
                lastHeight = this.outputRect.height();
            }
            FrameBufferUtil.bindFrameBuffer(fboId[0],fboTexture[0]);

            GLES20.glViewport(this.displayRect.left, this.displayRect.top, this.displayRect.width(), this.displayRect.height());
            super.draw();
            FrameBufferUtil.unbindFrameBuffer();

            GLES20.glViewport(0, 0, this.viewWidth, this.viewHeight);
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();

        // Resetting the last size makes the next draw build a new framebuffer.
        FrameBufferUtil.deleteFrameBuffer(fboId[0],fboTexture[0]);
        lastWidth = 0;
        lastHeight = 0;
    }

    @Override
    public int getOutputTexture() {
        // With no crop and no rotation, shouldDraw keeps the framebuffer unused, so the input
        // texture is returned instead.
        return this.cropRegion == null && this.rotation == 0 ? this.getTextureId() : this.fboTexture[0];
    }

    /**
     * rotate() receives the difference because mvpMatrix accumulates rotations. Going from 90 to
     * 270 rotates a further 180 degrees.
     */
    public void setRotation(int rotation) {
        if(rotation != 0 && rotation != 90 && rotation != 180 && rotation != 270) {
            throw new IllegalArgumentException("Unsupported angle: " + rotation);
        } else {
            if(this.rotation != rotation) {
                this.rotate(rotation - this.rotation);
                this.rotation = rotation;
                this.updateLayout();
                this.requestRender();
            }
        }
    }

    /**
     * Returns early when both values are null or the regions are equal. A non-null region is
     * copied, so later changes to the caller's RectF do not affect the layout.
     */
    public void setCropRegion(RectF cropRegion) {
        if(cropRegion == null && this.cropRegion == null) {
            return;
        }

        if(this.cropRegion != null && this.cropRegion.equals(cropRegion)) {
            return;
        }

        if(cropRegion == null) {
            this.cropRegion = null;
        } else {
            this.cropRegion = new RectF(cropRegion);
        }

        this.updateLayout();
        this.requestRender();
    }

    public void setInputSize(int width, int height) {
        if(this.inputWidth != width || this.inputHeight != height) {
            this.inputWidth = width;
            this.inputHeight = height;
            this.updateLayout();
        }
    }

    /**
     * Does nothing until the input size and the view size are both positive. The local named
     * inputHeight holds the rotated width and rotatedWidth holds the rotated height. For example,
     * a 1280x720 input at 90 degrees becomes 720x1280, and a crop of width 0.5 and height 0.5 then
     * asks for a 360x640 area.
     */
    private void updateLayout() {
        if(this.inputWidth > 0 && this.inputHeight > 0 && this.viewWidth > 0 && this.viewHeight > 0) {
            boolean inputWidth = this.rotation == 0 || this.rotation == 180;
            int inputHeight = inputWidth?this.inputWidth:this.inputHeight;
            int rotatedWidth = this.rotation == 0 || this.rotation == 180?this.inputHeight:this.inputWidth;
            if(this.cropRegion != null) {
                this.computeCenteredRect((float)inputHeight * this.cropRegion.width(), (float)rotatedWidth * this.cropRegion.height());
                this.updateDisplayRect(true);
            } else {
                this.computeCenteredRect((float)inputHeight, (float)rotatedWidth);
                this.updateDisplayRect(false);
            }

        }
    }

    /**
     * Fits the requested aspect inside the view and centers it. For example, 360x640 (ratio
     * 0.5625) in a 1080x1080 view is narrower than the view, so the height stays 1080, the width
     * becomes 607 (607.5 truncated), offsetX is 236, and outputRect is (236, 0, 843, 1080).
     */
    private void computeCenteredRect(float rawWidth, float rawHeight) {
        float ratio1 = rawWidth / rawHeight;
        int outputWidth = this.viewWidth;
        int outputHeight = this.viewHeight;
        float ratio2 = 1.0F * (float)this.viewWidth / (float)this.viewHeight;
        if(ratio1 / ratio2 > 1.0F) {
            outputHeight = (int)((float)this.viewWidth / ratio1);
        } else {
            outputWidth = (int)((float)this.viewHeight * ratio1);
        }

        int offsetX = (this.viewWidth - outputWidth) / 2;
        int offsetY = (this.viewHeight - outputHeight) / 2;
        this.outputRect.set(offsetX, offsetY, outputWidth + offsetX, outputHeight + offsetY);
    }

    /**
     * When cropping, ratioX and ratioY are the pixel size the whole frame takes when the crop
     * fills outputRect, and left/top shift the frame so the crop's origin lands at 0. For example,
     * outputRect 600 wide with crop left 0.25 and width 0.5 gives ratioX 1200, left -300 and right
     * 900.
     */
    private void updateDisplayRect(boolean crop) {
        if(crop) {
            float ratioX = 1.0F * (float)this.outputRect.width() / this.cropRegion.width();
            float ratioY = 1.0F * (float)this.outputRect.height() / this.cropRegion.height();
            this.displayRect.left = (int)(-this.cropRegion.left * ratioX);
            this.displayRect.right = (int)((float)this.displayRect.left + ratioX);
            this.displayRect.top = (int)(-this.cropRegion.top * ratioY);
            this.displayRect.bottom = (int)((float)this.displayRect.top + ratioY);
        } else {
            this.displayRect.left = 0;
            this.displayRect.right = this.outputRect.width();
            this.displayRect.top = 0;
            this.displayRect.bottom = this.outputRect.height();
        }

    }

    @Override
    public boolean shouldDraw() {
        // Draws only when there is something to change: a crop or a nonzero rotation.
        return super.shouldDraw() && (this.cropRegion != null || this.rotation != 0);
    }

    public Rect getOutputRect() {
        // Returns the live rect, which the next layout pass changes.
        return this.outputRect;
    }

    /**
     * Rewrites in place a point given as fractions of outputRect. It scales the point to
     * outputRect pixels, adds the crop offset (displayRect.left and top are zero or negative when
     * cropping), divides by displayRect's size, then remaps for the rotation; at 90, (x, y)
     * becomes (y, 1 - x). With no crop and no rotation, 0.5 stays 0.5.
     */
    public void mapPoint(PointF point) {
        this.scaleX = point.x * (float)this.outputRect.width();
        this.scaleY = point.y * (float)this.outputRect.height();
        if(this.cropRegion != null) {
            this.scaleX += (float)(-this.displayRect.left);
            this.scaleY += (float)(-this.displayRect.top);
        }

        this.scaleX /= (float)this.displayRect.width();
        this.scaleY /= (float)this.displayRect.height();
        // Rotation 0 matches no case and leaves the values as they are.
        switch(this.rotation) {
            case 90:
                this.tmpValue = this.scaleX;
                this.scaleX = this.scaleY;
                this.scaleY = 1.0F - this.tmpValue;
                break;
            case 180:
                this.scaleX = 1.0F - this.scaleX;
                this.scaleY = 1.0F - this.scaleY;
                break;
            case 270:
                this.tmpValue = this.scaleY;
                this.scaleY = this.scaleX;
                this.scaleX = 1.0F - this.tmpValue;
        }

        point.x = this.scaleX;
        point.y = this.scaleY;
    }

    @Override
    protected String getLogTag() {
        return this.getClass().getName();
    }

}
