/*
 * Renders notification pieces as bitmaps: a rounded gradient button with a centred label, a
 * centred text label, a title strip, a content block and a full-width gradient strip. Each call
 * creates a new bitmap and canvas, sets up a paint with typeface 2 from TypefaceLoader and colours
 * from ThemeManager, and draws once. The title and content heights both depend on isTextTooLong.
 * When the content is too long, the title strip shrinks from 30 dp to 24 dp and the content block
 * grows from 30 dp to 36 dp and wraps, keeping the total at 60 dp. Both gradient drawers share
 * createDiagonalGradient, which chooses the end point from the angle.
 */
package com.briroro.recorder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.fenix.videoeditor.screenrecorder.R;

public class NotificationBitmaps {
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Draws at the intrinsic size. An opacity of -1 is PixelFormat.OPAQUE, so opaque drawables
        // get RGB_565 and all others get ARGB_8888. A drawable with no intrinsic size reports -1,
        // and createBitmap then throws.
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        drawable.setBounds(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != -1 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap createButtonBitmap(Context context, String text, int angle) {
        // An 80 x 25 dp pill whose corner radius is half the height, so both ends are fully round.
        // angle is in degrees and goes to createDiagonalGradient.
        int width = DeviceInfo.dpToPx(context, 80.0F);
        int height = DeviceInfo.dpToPx(context, 25.0F);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        Typeface typeface = TypefaceLoader.getTypeface(context, 2);
        RectF rect = new RectF(0.0F, 0.0F, (float)DeviceInfo.dpToPx(context, 80.0F), (float)DeviceInfo.dpToPx(context, 25.0F));
        LinearGradient gradient = createDiagonalGradient((float)DeviceInfo.dpToPx(context, 80.0F), (float)DeviceInfo.dpToPx(context, 25.0F), ThemeManager.getInstance().getColor(R.color.theme_notification_rec_btn_start_bg), ThemeManager.getInstance().getColor(R.color.theme_notification_rec_btn_end_bg), (double)angle);
        paint.setShader(gradient);
        canvas.drawRoundRect(rect, (float)DeviceInfo.dpToPx(context, 25.0F) / 2.0F, (float)DeviceInfo.dpToPx(context, 25.0F) / 2.0F, paint);
        // reset() drops the gradient shader, so the label is drawn in the plain theme text colour.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setTypeface(typeface);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize((float)DeviceInfo.dpToPx(context, 14.0F));
        paint.setColor(ThemeManager.getInstance().getColor(R.color.theme_notification_rec_btn_text_color));
        // width >> 1 centres the label at 40 dp across; the baseline at 18 dp places the 14 dp
        // text inside the 25 dp height.
        canvas.drawText(text, (float)(DeviceInfo.dpToPx(context, 80.0F) >> 1), (float)DeviceInfo.dpToPx(context, 18.0F), paint);
        return bitmap;
    }

    public static Bitmap createTextBitmap(Context context, String text) {
        Paint paint = new Paint();
        Typeface typeface = TypefaceLoader.getTypeface(context, 2);
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setTypeface(typeface);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        float textSize = (float)DeviceInfo.dpToPx(context, 12.0F);
        paint.setTextSize(textSize);
        paint.setColor(ThemeManager.getInstance().getColor(R.color.fenix_theme_notification_icon_title));
        float textWidth = paint.measureText(text);
        // The width is the measured text width and the height is textSize / 0.75, which is 4/3 of
        // it. For 24 px text that gives 32 px, and the baseline at 24 px leaves 8 px for
        // descenders. Empty text measures 0 wide and createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap((int)textWidth, (int)(textSize / 0.75F), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(text, textWidth / 2.0F, textSize, paint);
        return bitmap;
    }

    public static Bitmap createTitleBitmap(Context context, String title, String content) {
        float heightScale = 0.4F;
        float defaultScale = 0.5F;
        // The title strip shrinks only when the content is too long, matching the taller content
        // block.
        if (!isTextTooLong(context, content)) {
            heightScale = defaultScale;
        }

        int height = DeviceInfo.dpToPx(context, 60.0F * heightScale);
        TextPaint paint = new TextPaint();
        Typeface typeface = TypefaceLoader.getTypeface(context, 2);
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setTypeface(typeface);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize((float)DeviceInfo.dpToPx(context, 16.0F));
        // The width fits the 16 dp title exactly. The baseline sits a third of the text size above
        // the bottom: a 60 px strip with 32 px text puts it near 49.3 px.
        int width = (int)paint.measureText(title);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        paint.setColor(ThemeManager.getInstance().getColor(R.color.fenix_theme_notification_content_title));
        canvas.drawText(title, 0.0F, (float)height - paint.getTextSize() / 3.0F, paint);
        return bitmap;
    }

    public static Bitmap createContentBitmap(Context context, String content) {
        boolean tooLong = isTextTooLong(context, content);
        float areaWidth = getTextAreaWidth(context);
        float heightScale = 0.6F;
        float defaultScale = 0.5F;
        if (!tooLong) {
            heightScale = defaultScale;
        }

        int height = DeviceInfo.dpToPx(context, 60.0F * heightScale);
        TextPaint paint = new TextPaint();
        Typeface typeface = TypefaceLoader.getTypeface(context, 2);
        // The bitmap is as wide as the text area, so wrapped lines and bitmap share the same
        // width.
        Bitmap bitmap = Bitmap.createBitmap((int)areaWidth, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setTypeface(typeface);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize((float)DeviceInfo.dpToPx(context, 14.0F));
        paint.setColor(ThemeManager.getInstance().getColor(R.color.fenix_theme_notification_content_subtext));
        if (tooLong) {
            // Text wider than the available area is wrapped over several lines
            StaticLayout layout = new StaticLayout(content, paint, (int)areaWidth, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
            canvas.save();
            canvas.translate(0.0F, 0.0F);
            layout.draw(canvas);
            canvas.restore();
        } else {
            // Draws a single line with its baseline at 4/3 of the text size: 28 px text lands near
            // 37.3 px inside a 60 px bitmap.
            canvas.drawText(content, 0.0F, 4.0F * paint.getTextSize() / 3.0F, paint);
        }

        return bitmap;
    }

    public static Bitmap createGradientBitmap(Context context, int startColor, int endColor, int angle) {
        // Full screen width by 64 dp. Corner radius 0 makes it a plain rectangle.
        int width = DeviceInfo.getScreenWidth(context);
        int height = DeviceInfo.dpToPx(context, 64.0F);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        float widthF = (float)width;
        float heightF = (float)height;
        RectF rect = new RectF(0.0F, 0.0F, widthF, heightF);
        LinearGradient gradient = createDiagonalGradient(widthF, heightF, startColor, endColor, (double)angle);
        paint.setShader(gradient);
        canvas.drawRoundRect(rect, 0.0F, 0.0F, paint);
        return bitmap;
    }

    /**
     * Uses the shorter screen side, so the result is the same in portrait and landscape. It
     * subtracts four paddings, the icon and the button width. With a 1080 px short side, 16 px
     * padding, a 96 px icon and a 200 px button, that gives 1080 - 64 - 96 - 200 = 720.
     */
    private static float getTextAreaWidth(Context context) {
        float padding = context.getResources().getDimension(R.dimen.fenix_cust_notification_plr);
        float iconSize = context.getResources().getDimension(R.dimen.fenix_cn_icon_size);
        float buttonWidth = context.getResources().getDimension(R.dimen.fenix_notification_record_btn_bg_width);
        int minSide;
        if (DeviceInfo.getScreenWidth(context) < DeviceInfo.getScreenHeight(context)) {
            minSide = DeviceInfo.getScreenWidth(context);
        } else {
            minSide = DeviceInfo.getScreenHeight(context);
        }

        return (float)minSide - 4.0F * padding - iconSize - buttonWidth;
    }

    /**
     * Measures at 14 dp, the same size createContentBitmap draws with, so the decision matches the
     * drawn text.
     */
    private static boolean isTextTooLong(Context context, String text) {
        Typeface typeface = TypefaceLoader.getTypeface(context, 2);
        TextPaint paint = new TextPaint();
        paint.setAntiAlias(true);
        paint.setSubpixelText(true);
        paint.setTypeface(typeface);
        paint.setTextSize((float)DeviceInfo.dpToPx(context, 14.0F));
        return paint.measureText(text) > getTextAreaWidth(context);
    }

    private static LinearGradient createDiagonalGradient(float width, float height, int startColor, int endColor, double angle) {
        LinearGradient gradient;
        // The gradient starts at the bottom-left corner (0, height). It compares the angle with
        // atan(width / height). Above that, the end point is on the right edge at y = width *
        // tan(90° - angle). Otherwise the end point is on the left edge at y = height *
        // tan(angle). For a 200 x 100 area at 90°, the gradient runs from (0, 100) to (200, 0).
        // MIRROR reflects the colours beyond the segment.
        angle = Math.toRadians(angle);
        if (angle > Math.atan((double)width / (double)height)) {
            double widthValue = (double)width;
            gradient = new LinearGradient(0.0F, height, width, (float)(widthValue * Math.tan(Math.PI / 2.0D - angle)), startColor, endColor, Shader.TileMode.MIRROR);
        } else {
            double heightValue = (double)height;
            gradient = new LinearGradient(0.0F, height, 0.0F, (float)(heightValue * Math.tan(angle)), startColor, endColor, Shader.TileMode.MIRROR);
        }

        return gradient;
    }
}
