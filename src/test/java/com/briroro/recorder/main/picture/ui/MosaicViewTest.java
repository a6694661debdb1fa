package com.briroro.recorder.main.picture.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The picture editor's canvas: the picture is fitted in the view, and a stroke in mosaic mode
 * pixelates the picture under it in the saved bitmap, while a brush stroke paints it red.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MosaicViewTest {

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    private MosaicView viewWithStripes() {
        // Alternating 1-pixel black and white columns: pixelating them gives one flat colour.
        Bitmap picture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.WHITE);
        Paint black = new Paint();
        black.setColor(Color.BLACK);
        for (int x = 0; x < 400; x += 2) {
            canvas.drawRect(x, 0, x + 1, 200, black);
        }
        MosaicView view = new MosaicView(RuntimeEnvironment.getApplication());
        view.measure(0, 0);
        view.layout(0, 0, 200, 200);
        view.setSrcBitmap(picture);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static void stroke(MosaicView view, float y) {
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, y));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 180, y));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 180, y));
    }

    @Test
    public void fitsThePictureAndAppliesTheMosaicStroke() {
        MosaicView view = viewWithStripes();
        // 400x200 fitted into 200x200: half scale, centred vertically.
        assertEquals(new Rect(0, 50, 200, 150), view.getImageDisplayRect());

        view.setMode(MosaicView.Mode.PATH);
        stroke(view, 100);
        assertTrue(view.hasEdits());

        Bitmap result = view.getMosaicBitmap();
        assertEquals(400, result.getWidth());
        // Under the stroke (picture row 100) neighbouring columns now have the same colour.
        assertEquals(result.getPixel(200, 100), result.getPixel(201, 100));
        // Away from it the stripes are untouched.
        assertNotEquals(result.getPixel(200, 5), result.getPixel(201, 5));

        view.clearEdits();
        assertFalse(view.hasEdits());
    }

    @Test
    public void brushPaintsRedAndNoModeLeavesThePicture() {
        MosaicView view = viewWithStripes();
        stroke(view, 100);
        assertFalse(view.hasEdits());

        view.setMode(MosaicView.Mode.BRUSH);
        stroke(view, 100);
        assertEquals(Color.RED, view.getMosaicBitmap().getPixel(200, 100));
    }
}
