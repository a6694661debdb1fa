package com.briroro.recorder;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import com.briroro.recorder.module.floatwindow.brush.CanvasView;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The brush: draw over the screen in a picked colour, take a stroke back, close. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrushManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        BrushManager.disableBrush(app);
        BrushPrefs.getInstance(app).setColor(app.getResources().getColor(R.color.fenix_colorPrimary));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Lays out the full-screen window that holds the view with this id, and returns that view. */
    private View shown(int id) throws InterruptedException {
        Thread.sleep(550); // the brush takes one mode change each half second
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View view = FloatingWindowManagerTest.findInWindows(app, id);
        View root = view.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return view;
    }

    private static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static int pixel(View view, int x, int y) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void drawsInThePickedColourUndoesAndCloses() throws Exception {
        BrushManager.enableBrush(app);
        shown(R.id.fenix_brush_drawing_pick).performClick();

        // The colour strip ends in black; the pick is kept for the brush.
        View colours = shown(R.id.fenix_brush_config_colorview);
        touch(colours, MotionEvent.ACTION_DOWN, colours.getWidth() - 1, 5);
        touch(colours, MotionEvent.ACTION_UP, colours.getWidth() - 1, 5);
        assertEquals(Color.BLACK, BrushPrefs.getInstance(app).getColor());
        FloatingWindowManagerTest.findInWindows(app, R.id.fenix_brush_config_close).performClick();

        View toolbar = shown(R.id.fenix_brush_drawing_toolbar);
        CanvasView canvas = (CanvasView) ((android.view.ViewGroup) toolbar.getParent()).getChildAt(0);
        touch(canvas, MotionEvent.ACTION_DOWN, 100, 600);
        touch(canvas, MotionEvent.ACTION_MOVE, 400, 600);
        touch(canvas, MotionEvent.ACTION_UP, 700, 600);
        assertEquals(Color.BLACK, pixel(canvas, 400, 600));
        assertEquals(Color.TRANSPARENT, pixel(canvas, 400, 900));

        toolbar.findViewById(R.id.fenix_brush_drawing_cancel).performClick();
        assertEquals(Color.TRANSPARENT, pixel(canvas, 400, 600));

        toolbar.findViewById(R.id.fenix_brush_drawing_close).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(BrushManager.isModeShowing(app, "drawing"));
        assertTrue(BrushManager.isModeShowing(app, "drag"));
    }

    @Test
    public void screenshotTakenWhilePickingKeepsTheDrawingToolbar() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RecordManagerTest.grantCapture(app);
        BrushManager.enableBrush(app);
        shown(R.id.fenix_brush_drawing_pick).performClick();
        shown(R.id.fenix_brush_config_close);

        ScreenshotManager.getInstance(app).captureScreenshot();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ScreenshotFloatManagerTest.deleteFiles(StorageConfig.storage.getDirectory());

        // back from the colours, the drawing window has its buttons
        FloatingWindowManagerTest.findInWindows(app, R.id.fenix_brush_config_close).performClick();
        assertEquals(View.VISIBLE, shown(R.id.fenix_brush_drawing_toolbar).getVisibility());
    }
}
