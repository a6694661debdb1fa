package com.briroro.recorder.components.activities;

import static com.briroro.recorder.LibraryTestSupport.mountStorage;
import static com.briroro.recorder.LibraryTestSupport.png;
import static com.briroro.recorder.LibraryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.briroro.recorder.MediaPreviewBuilder;
import com.briroro.recorder.ScreenshotFloatManagerTest;
import com.briroro.recorder.ShareHelper;
import com.briroro.recorder.StoragePaths;
import com.briroro.recorder.main.picture.ui.MosaicView;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * The picture editor, opened from a picture's preview: a crop made there is saved as a new
 * `..._rmedited.jpg` picture, which is then previewed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureEditActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        ScreenshotFloatManagerTest.deleteFiles(StoragePaths.Pictures.getDirectory());
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void savesTheCroppedPictureAsANewEditedJpeg() throws Exception {
        Application app = mountStorage();
        File picture = png(tmp.newFile("20250101_100000_rmscr.png"), 400, 800);
        ArrayList<String> paths = new ArrayList<>();
        paths.add(picture.getPath());
        MediaPreviewBuilder.builder().setPathList(paths).setCurrentItem(0).setFrom("pictureList").start(app);
        MediaPreviewActivity preview = Robolectric.buildActivity(MediaPreviewActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        preview.findViewById(R.id.fenix_picture_edit).performClick();
        Intent edit = shadowOf(app).getNextStartedActivity();
        assertEquals(PictureEditActivity.class.getName(), edit.getComponent().getClassName());

        PictureEditActivity editor = Robolectric.buildActivity(PictureEditActivity.class, edit).setup().get();
        View save = editor.findViewById(R.id.fenix_save);
        waitFor(save::isEnabled);
        MosaicView mosaic = editor.findViewById(R.id.fenix_picture_mosaic_view);
        waitFor(() -> mosaic.getImageDisplayRect() != null);
        editor.findViewById(R.id.fenix_picture_edit_crop_view).performClick();
        // The crop window starts over the whole picture: its bottom-right corner goes to the middle.
        Rect shown = mosaic.getImageDisplayRect();
        int margin = editor.getResources().getDimensionPixelSize(R.dimen.fenix_picture_edit_image_margin);
        drag(editor.findViewById(R.id.fenix_picture_crop_view), shown.right + margin, shown.bottom + margin,
                shown.centerX() + margin, shown.centerY() + margin);
        save.performClick();

        waitFor(editor::isFinishing);
        File[] saved = new File(StoragePaths.Pictures.getDirectory()).listFiles();
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().matches("\\d{8}_\\d{6}_rmedited\\.jpg"));
        Bitmap result = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(200, result.getWidth(), 8);
        assertEquals(400, result.getHeight(), 8);
        Intent shownNext = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaPreviewActivity.class.getName(), shownNext.getComponent().getClassName());
    }

    @Test
    public void backAfterAMosaicStrokeAsksBeforeDroppingIt() throws Exception {
        Application app = mountStorage();
        File picture = png(tmp.newFile("20250101_100000_rmscr.png"), 400, 800);
        ShareHelper.editImage(app, picture.getPath(), 1);
        PictureEditActivity editor = Robolectric.buildActivity(PictureEditActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        MosaicView mosaic = editor.findViewById(R.id.fenix_picture_mosaic_view);
        waitFor(() -> editor.findViewById(R.id.fenix_save).isEnabled() && mosaic.getImageDisplayRect() != null);
        Rect shown = mosaic.getImageDisplayRect();
        drag(mosaic, shown.left + 5, shown.centerY(), shown.right - 5, shown.centerY());

        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(0, new File(StoragePaths.Pictures.getDirectory()).list().length);
    }
}
