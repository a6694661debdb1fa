package com.briroro.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Pair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The long-image stitch: the kept rows of each picture, brought to the first picture's width,
 * stacked in order into one PNG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureComposerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String picture(String name, int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void stacksTheKeptRowsAtTheFirstWidth() throws Exception {
        String red = picture("a.png", 100, 50, Color.RED);
        String blue = picture("b.png", 200, 100, Color.BLUE);
        String out = new File(tmp.getRoot(), "20250101_120000_rmedited.png").getPath();
        PictureComposer composer = new PictureComposer();
        composer.setMaxMemory(20);
        composer.setOutputPath(out);

        assertEquals(out, composer.compose(Arrays.asList(red, blue),
                Arrays.asList(new Pair<>(10, 40), new Pair<>(20, 100))));

        Bitmap result = BitmapFactory.decodeFile(out);
        assertEquals(100, result.getWidth());
        // 30 rows of the first picture, then 80 rows of the second at half scale.
        assertEquals(70, result.getHeight());
        assertEquals(Color.RED, result.getPixel(50, 5));
        assertEquals(Color.BLUE, result.getPixel(50, 60));
    }

    @Test
    public void failsWhenAPictureCannotBeRead() throws Exception {
        String red = picture("a.png", 100, 50, Color.RED);
        PictureComposer composer = new PictureComposer();
        composer.setOutputPath(new File(tmp.getRoot(), "out.png").getPath());
        assertNull(composer.compose(Arrays.asList(red, new File(tmp.getRoot(), "missing.png").getPath()),
                Arrays.asList(new Pair<>(0, 50), new Pair<>(0, 50))));
    }
}
