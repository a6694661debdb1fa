package com.briroro.recorder;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Picture overlays on the preview: a stored overlay comes back with the same wall fractions, and
 * its close handle removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureWallControllerTest {
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void overlayRoundTripsAndCloseHandleRemovesIt() {
        PictureWallController controller = new PictureWallController(RuntimeEnvironment.getApplication());
        View wall = controller.getView();
        wall.layout(0, 0, 1000, 500);
        List<Long> removed = new ArrayList<>();
        controller.setCallback(new PictureWallController.PictureWallCallback() {
            @Override
            public void onAdjustRequested() {
            }

            @Override
            public void onItemFocused(long itemId) {
            }

            @Override
            public void onItemRemoved(long itemId) {
                removed.add(itemId);
            }

            @Override
            public void onTimeEditRequested(long itemId) {
            }
        });

        PictureInfo info = new PictureInfo();
        info.itemId = 7;
        info.centerX = 0.25f;
        info.centerY = 0.5f;
        info.width = 0.4f;
        info.aspectRatio = 2f;
        controller.addPictureInfo(info);

        PictureInfo out = new PictureInfo();
        controller.fillPictureInfo(7, out);
        assertEquals(0.25f, out.centerX, 1e-4);
        assertEquals(0.5f, out.centerY, 1e-4);
        assertEquals(0.4f, out.width, 1e-4);
        assertEquals(2f, out.aspectRatio, 1e-4);

        // 400 x 200 around (250, 250): the close handle (32 px) sits just above the left-top corner
        tap(wall, 50, 134);
        assertEquals(1, removed.size());
        assertEquals(7L, (long) removed.get(0));
        PictureInfo gone = new PictureInfo();
        controller.fillPictureInfo(7, gone);
        assertEquals(0, gone.itemId);
    }
}
