package com.briroro.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The watermark store's JSON: text and image items survive a round trip; bad JSON gives none. */
@RunWith(RobolectricTestRunner.class)
public class ItemInfoJsonTest {

    @Test
    public void textAndImageItemsRoundTrip() {
        TextItemInfo text = new TextItemInfo();
        text.id = 1;
        text.text = "@me";
        text.textSize = 14.5f;
        text.textColor = 0xFFFF0000;
        text.widthRatio = 0.3f;
        text.landscapeCenterX = 0.25f;
        text.portraitCenterY = 0.75f;
        DeleteConfirmEvent image = new DeleteConfirmEvent();
        image.id = 2;
        image.path = "/sdcard/logo.png";
        image.heightRatio = 0.1f;

        List<BaseItemInfo> items = ItemInfoJson.parseItems(
                ItemInfoJson.serializeItems(Arrays.<BaseItemInfo>asList(text, image)));

        assertEquals(2, items.size());
        TextItemInfo t = (TextItemInfo) items.get(0);
        assertEquals("@me", t.text);
        assertEquals(14.5f, t.textSize, 0f);
        assertEquals(0xFFFF0000, t.textColor);
        assertEquals(0.3f, t.widthRatio, 1e-6f);
        assertEquals(0.25f, t.landscapeCenterX, 1e-6f);
        assertEquals(0.75f, t.portraitCenterY, 1e-6f);
        DeleteConfirmEvent i = (DeleteConfirmEvent) items.get(1);
        assertEquals(2, i.id);
        assertEquals("/sdcard/logo.png", i.path);
        assertEquals(0.1f, i.heightRatio, 1e-6f);
    }

    @Test
    public void malformedJsonGivesNoItems() {
        assertTrue(ItemInfoJson.parseItems("[{\"type\":\"TextItemInfo\",\"id\":1}").isEmpty());
        assertTrue(ItemInfoJson.parseItems("[{\"type\":\"TextItemInfo\"}]").isEmpty());
    }
}
