package com.briroro.recorder.components.activities;

import static com.briroro.recorder.LibraryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.briroro.recorder.StoragePaths;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The long-image stitch from its entry (start, as the pictures tab calls it): the pictures are
 * loaded, saved as one "_rmedited.png", and the cutting area between two pictures trims their
 * overlap by matching rows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureCompositionActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Rows first..last-1 of a tall picture whose every row has its own colour. */
    private String rows(String name, int first, int last) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(100, last - first, Bitmap.Config.ARGB_8888);
        for (int y = first; y < last; y++) {
            int color = Color.rgb((y * 7) % 256, (y * 13) % 256, (y * 3) % 256);
            for (int x = 0; x < 100; x++) {
                bitmap.setPixel(x, y - first, color);
            }
        }
        File file = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private PictureCompositionActivity open(String... paths) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ArrayList<String> list = new ArrayList<>();
        for (String p : paths) {
            list.add(p);
        }
        PictureCompositionActivity.start(app, list, "pictureList");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        PictureCompositionActivity activity = Robolectric.buildActivity(PictureCompositionActivity.class, intent)
                .setup().get();
        View loading = activity.findViewById(R.id.fenix_picture_snitch_loading);
        waitFor(() -> loading.getVisibility() == View.GONE);
        return activity;
    }

    private Bitmap save(PictureCompositionActivity activity) throws Exception {
        File dir = new File(StoragePaths.PictureDir.getPath());
        activity.findViewById(R.id.fenix_save).performClick();
        waitFor(activity::isFinishing);
        File[] saved = dir.listFiles((d, name) -> name.endsWith("_rmedited.png"));
        assertEquals(1, saved.length);
        return BitmapFactory.decodeFile(saved[0].getPath());
    }

    @Test
    public void savesThePicturesOneUnderTheOther() throws Exception {
        PictureCompositionActivity activity = open(rows("a.png", 0, 300), rows("b.png", 300, 500));

        Bitmap result = save(activity);

        assertEquals(100, result.getWidth());
        assertEquals(500, result.getHeight());
        // The saved picture is shown next.
        Intent preview = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaPreviewActivity.class.getName(), preview.getComponent().getClassName());
    }

    @Test
    public void cuttingAreaTrimsTheOverlapOfTwoPictures() throws Exception {
        // Two screenshots of one page, the second scrolled by 200 rows: rows 200..399 are in both.
        PictureCompositionActivity activity = open(rows("a.png", 0, 400), rows("b.png", 200, 600));
        RecyclerView list = activity.findViewById(R.id.fenix_picture_stitch_recycler);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        // Scrolled as the user does to reach the cutting area under the first picture.
        list.scrollBy(0, row.getHeight() - list.getHeight() / 2);
        shadowOf(Looper.getMainLooper()).idle();

        row.findViewById(R.id.fenix_stitch_scissors1).performClick();
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null
                && list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.fenix_stitch_scissors2_container).getVisibility() == View.VISIBLE);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.fenix_stitch_scissors2).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap result = save(activity);
        // The page again: 600 rows instead of 800, give or take the rounding of the display scale.
        assertTrue("height " + result.getHeight(), Math.abs(result.getHeight() - 600) <= 3);
        int expected = Color.rgb((450 * 7) % 256, (450 * 13) % 256, (450 * 3) % 256);
        assertEquals(expected, result.getPixel(50, result.getHeight() - 150));
    }
}
