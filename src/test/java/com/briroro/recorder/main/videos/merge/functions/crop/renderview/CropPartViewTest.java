package com.briroro.recorder.main.videos.merge.functions.crop.renderview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Choosing part of a picture: a square frame over a wide picture cuts out its middle, and a drag
 * moves the cut no further than the picture's edge.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropPartViewTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static MotionEvent touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, 50, 0);
    }

    @Test
    public void cutsWhatTheFrameShowsAndStopsAtTheEdge() throws Exception {
        // Left half red, right half blue.
        Bitmap picture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        canvas.drawRect(200, 0, 400, 200, blue);
        File file = new File(tmp.getRoot(), "p.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        CropPartView view = new CropPartView(RuntimeEnvironment.getApplication());
        view.measure(0, 0);
        view.layout(0, 0, 100, 100);
        view.setSrcPathWithSize(file.getPath(), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap part = view.getPartBitmap();
        assertEquals(200, part.getWidth());
        assertEquals(200, part.getHeight());
        assertEquals(Color.RED, part.getPixel(10, 100));
        assertEquals(Color.BLUE, part.getPixel(190, 100));

        // Dragged far to the left, the frame ends at the picture's right edge.
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 90));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, -300));
        part = view.getPartBitmap();
        assertEquals(Color.BLUE, part.getPixel(10, 100));
        assertEquals(Color.BLUE, part.getPixel(190, 100));
    }
}
