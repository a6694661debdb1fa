package com.briroro.recorder.components.activities;

import static com.briroro.recorder.LibraryTestSupport.png;
import static com.briroro.recorder.LibraryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briroro.recorder.MediaPreviewBuilder;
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
 * The pictures preview as the pictures tab opens it (MediaPreviewBuilder): pages through the
 * pictures, naming the shown one in its title, and its delete removes the shown picture's file and page, closing with the last one.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPreviewActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String picture(String name) throws Exception {
        return png(new File(tmp.getRoot(), name), 20, 20).getPath();
    }

    private static void deleteShownPicture(MediaPreviewActivity preview) {
        preview.findViewById(R.id.fenix_picture_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
    }

    @Test
    public void deletesTheShownPictureThenClosesWithTheLast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<String> paths = new ArrayList<>();
        paths.add(picture("a.png"));
        paths.add(picture("b.png"));
        MediaPreviewBuilder.builder().setPathList(paths).setCurrentItem(1).setFrom("pictureList").start(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        MediaPreviewActivity preview = Robolectric.buildActivity(MediaPreviewActivity.class, intent).setup().get();
        ViewGroup container = preview.findViewById(R.id.container);
        waitFor(() -> container.getChildCount() > 0);
        ViewPager pager = (ViewPager) container.getChildAt(0);
        assertEquals(1, pager.getCurrentItem());
        TextView title = preview.findViewById(R.id.__picker_title);
        assertEquals("b", title.getText().toString());

        deleteShownPicture(preview);
        waitFor(() -> pager.getAdapter().getCount() == 1);
        assertFalse(new File(paths.get(1)).exists());
        assertTrue(new File(paths.get(0)).exists());
        assertFalse(preview.isFinishing());
        assertEquals("a", title.getText().toString());

        deleteShownPicture(preview);
        waitFor(preview::isFinishing);
        assertFalse(new File(paths.get(0)).exists());
    }
}
