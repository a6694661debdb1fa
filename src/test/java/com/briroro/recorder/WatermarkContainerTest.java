package com.briroro.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Where new watermarks land in the preview, and what it refuses. */
@RunWith(RobolectricTestRunner.class)
public class WatermarkContainerTest {

    /** The first three go to the top-left, bottom-left and top-right corners; the fourth to the centre. */
    @Test
    public void newItemsFillTheCornersThenTheCentre() {
        Analytics.setMode(Analytics.Mode.RECORD);
        WatermarkContainer container = new WatermarkContainer(RuntimeEnvironment.getApplication());

        TextItemInfo topLeft = container.addTextItem("one");
        TextItemInfo bottomLeft = container.addTextItem("two");
        TextItemInfo topRight = container.addTextItem("three");
        TextItemInfo centre = container.addTextItem("four");

        assertTrue(topLeft.portraitCenterX < 0.5f && topLeft.portraitCenterY < 0.5f);
        assertTrue(bottomLeft.portraitCenterX < 0.5f && bottomLeft.portraitCenterY > 0.5f);
        assertTrue(topRight.portraitCenterX > 0.5f && topRight.portraitCenterY < 0.5f);
        assertEquals(0.5f, centre.portraitCenterX, 0f);
        assertEquals(0.5f, centre.landscapeCenterY, 0f);
        assertEquals(4, container.getItemInfos().size());
    }

    /** Empty text and a missing picture add nothing. */
    @Test
    public void emptyTextAndMissingPictureAreRefused() {
        WatermarkContainer container = new WatermarkContainer(RuntimeEnvironment.getApplication());

        assertNull(container.addTextItem(""));
        assertNull(container.addImageItem("/no/such/picture.png", 0.2f, 0.1f));
        assertEquals(0, container.getChildCount());
    }
}
