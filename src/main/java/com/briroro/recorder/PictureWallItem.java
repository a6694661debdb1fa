package com.briroro.recorder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A picture on the picture wall. Its width and height are the picture's own size (the wall's
 * size until a readable picture is set), shown at scale.
 */
public class PictureWallItem extends DecorItem {
    private String path;
    private Bitmap bitmap;
    private final int wallWidth;

    public PictureWallItem(float centerX, float centerY, int wallWidth, int wallHeight) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.wallWidth = wallWidth;
        this.width = Math.max(1, wallWidth);
        this.height = Math.max(1, wallHeight);
    }

    public long getItemId() {
        return id;
    }

    public void setItemId(long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        if (o.outWidth > 0 && o.outHeight > 0) {
            width = o.outWidth;
            height = o.outHeight;
            o.inJustDecodeBounds = false;
            o.inSampleSize = Math.max(1, o.outWidth / Math.max(1, wallWidth));
            bitmap = BitmapFactory.decodeFile(path, o);
        }
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setSize(float w, float h) {
        width = w;
        height = h;
        scale = 1f;
    }

    @Override
    protected void drawContent(Canvas canvas, Paint paint, RectF bounds) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, bounds, paint);
        } else {
            paint.setColor(0x80808080);
            canvas.drawRect(bounds, paint);
        }
    }
}
