package com.briroro.recorder;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * Draws the bitmap of the TimedItemList's item for the current time over the frame, placed by
 * the item's scale type and blended by its alpha. Needs a current GL context.
 */
class OverlayDrawer {
    protected final TimedItemList items;
    private BasicFilter filter;
    private int texture = -1;
    private Bitmap uploaded;
    protected int width, height;
    private boolean mirrored;
    private final float[] mvpMatrix = new float[16];
    private final float[] stMatrix = new float[16];

    OverlayDrawer(TimedItemList items) {
        this.items = items;
    }

    public void init(int width, int height) {
        setSize(width, height);
        prepare();
    }

    private void prepare() {
        if (filter == null) {
            filter = new BasicFilter();
            filter.init();
            texture = GlUtil.createTexture(GLES20.GL_TEXTURE_2D);
        }
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public void draw(long timeUs) {
        TimedItem item = items.pollItem(timeUs / 1000);
        if (item != null && item.data instanceof Bitmap) {
            drawBitmap(item, (Bitmap) item.data, timeUs);
        }
    }

    protected void drawBitmap(TimedItem item, Bitmap bitmap, long timeUs) {
        if (bitmap.isRecycled() || width <= 0 || height <= 0) {
            return;
        }
        prepare();
        if (bitmap != uploaded) {
            GlUtil.loadTexture(texture, bitmap, false);
            uploaded = bitmap;
        }
        Rect rect = ScaleTypeUtil.calculateRect(width, height, bitmap.getWidth(), bitmap.getHeight(), item.scaleType);
        // GL's origin is bottom-left.
        GLES20.glViewport(rect.left, height - rect.bottom, rect.width(), rect.height());
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.scaleM(mvpMatrix, 0, mirrored ? -1 : 1, 1, 1);
        // Bitmap rows start at the top, texture rows at the bottom.
        Matrix.setIdentityM(stMatrix, 0);
        Matrix.translateM(stMatrix, 0, 0, 1, 0);
        Matrix.scaleM(stMatrix, 0, 1, -1, 1);
        filter.draw(texture, mvpMatrix, stMatrix, timeUs);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glViewport(0, 0, width, height);
    }

    public void release() {
        if (filter != null) {
            filter.release();
            filter = null;
            GLES20.glDeleteTextures(1, new int[]{texture}, 0);
            texture = -1;
        }
        uploaded = null;
    }
}
