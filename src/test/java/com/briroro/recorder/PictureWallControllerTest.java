package com.briroro.recorder;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Picture overlays on the preview: a stored overlay comes back with the same wall fractions.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureWallControllerTest {
    @Test
    public void overlayRoundTripsThroughTheWallsFractions() {
        PictureWallController controller = new PictureWallController(RuntimeEnvironment.getApplication());
        View wall = controller.getView();
        wall.layout(0, 0, 1000, 500);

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
    }
}
