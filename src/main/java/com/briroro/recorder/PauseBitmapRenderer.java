/*
 * Draws a default pause frame at the requested size. The frame has a vertical two-color gradient
 * background, a resource image scaled to 60 percent of the height and centered horizontally, and a
 * centered tip string near the bottom. Text size scales with the width against a 1280 base, and
 * the result is an ARGB_4444 bitmap.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.fenix.videoeditor.screenrecorder.R;

public class PauseBitmapRenderer {
    private void drawGradient(Canvas canvas, float startX, float startY, float endX, float endY, int[] color, float[] offsets,
                              Rect rect) {
        if (color == null || rect == null) {
            return;
        }
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // With a null offsets array the colors are spread evenly between the start and end points.
        LinearGradient gradient = new LinearGradient(startX, startY, endX, endY, color, offsets, Shader.TileMode.REPEAT);
        paint.setShader(gradient);

        canvas.drawRect(rect, paint);
    }

    private void drawBitmapScaled(Canvas canvas, Bitmap bitmap, int targetWidth, int targetHeight, float x, float y, Paint paint) {
        if (bitmap == null) {
            return;
        }
        canvas.drawBitmap(bitmap, null, new RectF(x, y, targetWidth + x, targetHeight + y), null);
        // The source bitmap is recycled right after drawing, so callers must not use it again.
        bitmap.recycle();
    }

    public Bitmap createPauseBitmap(Context context, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(bitmap);
        float ratio = width * 1.0f / 1280;
        int[] colors = new int[]{
                context.getResources().getColor(R.color.fenix_live_pause_bg_start_color),
                context.getResources().getColor(R.color.fenix_live_pause_bg_end_color)};
        Rect rect = new Rect(0, 0, width, height);
        drawGradient(canvas, width / 2, 0, width / 2, height, colors, null, rect);
        Bitmap round = BitmapFactory.decodeResource(context.getResources(), R.drawable.fenix_live_suspend_bg);
        int imageHeight = toRoundedPx(0.6f * height);
        // Keeps the image's aspect ratio: the width follows from the rounded target height.
        int imageWidth = toRoundedPx(imageHeight * 1.0f / round.getHeight() * round.getWidth());
        float x = (width - imageWidth) * 1.0f / 2;
        // The free vertical space is split one third above the image: for a height of 720 the
        // image is 432 tall, so y is 96.
        float y = (height - imageHeight) * 1.0f / 3;
        drawBitmapScaled(canvas, round, imageWidth, imageHeight, x, y, null);

        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setColor(0xffffffff);
        // A base size of 42 is scaled by width over 1280 and truncated: a 1920 wide frame gives
        // 63.
        paint.setTextSize(scaleSize(42, ratio));

        String tip = context.getResources().getString(R.string.fenix_leave_while_and_back_soon);
        StaticLayout layout = new StaticLayout(tip, paint, width, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        // The layout is as wide as the frame, so x is 0; its top sits half its own height above
        // the line at 85 percent of the height, which puts its vertical middle there.
        canvas.translate(width / 2 - layout.getWidth() / 2, height - layout.getHeight() / 2 - toRoundedPx(0.15f * height));
        layout.draw(canvas);
        return bitmap;
    }

    private int toRoundedPx(float value) {
        // Adds 0.5 and truncates, which rounds half up for non-negative values: 431.6 becomes 432.
        return (int) (value + 0.5F);
    }

    private int scaleSize(int size, float scale) {
        // Returns 0 when either input is zero or negative, and truncates the scaled size
        // otherwise.
        return size <= 0 || scale <= 0 ? 0 : (int) (size * scale);
    }
}
