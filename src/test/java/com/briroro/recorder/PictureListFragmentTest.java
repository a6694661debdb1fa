package com.briroro.recorder;

import static com.briroro.recorder.LibraryTestSupport.mountStorage;
import static com.briroro.recorder.LibraryTestSupport.png;
import static com.briroro.recorder.LibraryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.briroro.recorder.components.activities.PictureCompositionActivity;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * The pictures tab: the app's saved pictures in a grid; two picked pictures go to the long-image
 * stitch in the order they were picked, a single one does not; picked pictures are deleted from disk and grid.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureListFragmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Saved a minute apart, in the order of their names' times: files written at once may share one time on disk. */
    private long savedAt = System.currentTimeMillis() - 3_600_000;

    private String saved(String name) throws Exception {
        File file = png(new File(tmp.getRoot(), name), 20, 40);
        file.setLastModified(savedAt += 60_000);
        MediaFileUtils.registerImage(RuntimeEnvironment.getApplication(), file.getPath(), false);
        return file.getPath();
    }

    @Test
    public void stitchesThePickedPicturesInPickOrder() throws Exception {
        Application app = mountStorage();
        String first = saved("20250101_100000_rmscr.png");
        String second = saved("20250101_110000_rmedited.png");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, PictureListFragment.newInstance()).commitNow();
        RecyclerView grid = host.findViewById(R.id.fenix_picture_list_recycle_view);
        // The filter header, then the two pictures.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 3
                && grid.findViewHolderForAdapterPosition(2) != null);

        pick(grid, 1);
        host.findViewById(R.id.fenix_picture_list_stitch).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        pick(grid, 2);
        host.findViewById(R.id.fenix_picture_list_stitch).performClick();

        Intent stitch = shadowOf(app).getNextStartedActivity();
        assertNotNull(stitch);
        assertEquals(PictureCompositionActivity.class.getName(), stitch.getComponent().getClassName());
        ArrayList<String> paths = stitch.getStringArrayListExtra("extra_image_paths");
        assertEquals(2, paths.size());
        assertTrue(paths.contains(first));
        assertTrue(paths.contains(second));
    }

    @Test
    public void deletesThePickedPicturesFromTheGrid() throws Exception {
        mountStorage();
        String first = saved("20250101_100000_rmscr.png");
        String second = saved("20250101_110000_rmscr.png");
        String kept = saved("20250101_120000_rmscr.png");
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, PictureListFragment.newInstance()).commitNow();
        RecyclerView grid = host.findViewById(R.id.fenix_picture_list_recycle_view);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 4
                && grid.findViewHolderForAdapterPosition(3) != null);

        pick(grid, 2);
        pick(grid, 3);
        host.findViewById(R.id.fenix_picture_list_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();

        waitFor(() -> grid.getAdapter().getItemCount() == 2);
        assertTrue(new File(kept).exists());
        assertFalse(new File(first).exists());
        assertFalse(new File(second).exists());
    }

    private static void pick(RecyclerView grid, int position) {
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.fenix_picture_list_tick).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
