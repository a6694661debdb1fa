package com.briroro.recorder.components.activities;

import static com.briroro.recorder.LibraryTestSupport.mountStorage;
import static com.briroro.recorder.LibraryTestSupport.png;
import static com.briroro.recorder.LibraryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.briroro.recorder.MediaInfo;
import com.briroro.recorder.MediaPickerBuilder;
import com.briroro.recorder.Mp4RepairerTest;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * The media picker as the tools tab opens it (MediaPickerBuilder): the device's pictures or videos
 * from MediaStore in a grid, picked and handed back under SELECTED_MEDIAS.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPickerActivityTest {

    /** The user's media: three pictures and a video (newest last), as a gallery app adds them to the device's media table. */
    static File deviceMedia() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File dcim = new File(root, "DCIM");
        File pictures = new File(root, "Pictures");
        dcim.mkdirs();
        pictures.mkdirs();
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, png(new File(dcim, "a.jpg"), 10, 10), 100);
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, png(new File(pictures, "b.png"), 10, 10), 200);
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, png(new File(pictures, "c.png"), 10, 10), 300);
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Mp4RepairerTest.record(new File(dcim, "clip.mp4")), 400);
        return root;
    }

    private static void add(Uri table, File file, long dateAdded) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        RuntimeEnvironment.getApplication().getContentResolver().insert(table, values);
    }

    private File root;
    private Activity host;

    @Before
    public void setUp() throws Exception {
        mountStorage();
        root = deviceMedia();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private MediaPickerActivity open(MediaPickerBuilder.Builder builder) throws InterruptedException {
        builder.startForResult(host, 7);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MediaPickerActivity.class.getName(), started.intent.getComponent().getClassName());
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, started.intent).setup().get();
        ViewGroup container = picker.findViewById(R.id.container);
        waitFor(() -> container.getChildCount() > 0 && ((RecyclerView) container.getChildAt(0)).getAdapter() != null
                && ((RecyclerView) container.getChildAt(0)).findViewHolderForAdapterPosition(0) != null);
        return picker;
    }

    private static void tap(MediaPickerActivity picker, int position) {
        RecyclerView grid = (RecyclerView) ((ViewGroup) picker.findViewById(R.id.container)).getChildAt(0);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.picker_video_select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void picksPicturesForTheStitch() throws Exception {
        MediaPickerActivity picker = open(MediaPickerBuilder.builder().setPreviewEnabled(true).setMaxCount(10)
                .setDataType(2).setShowGif(false).setShowCamera(false));
        View done = picker.findViewById(R.id.__picker_done);

        tap(picker, 0);
        done.performClick();
        // A stitch needs two pictures: one keeps the picker open.
        assertFalse(picker.isFinishing());

        tap(picker, 2);
        assertTrue(done.isEnabled());
        done.performClick();

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        ArrayList<MediaInfo> picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("SELECTED_MEDIAS");
        assertEquals(2, picked.size());
        assertEquals(new File(root, "Pictures/c.png").getPath(), picked.get(0).getPath());
        assertEquals(new File(root, "DCIM/a.jpg").getPath(), picked.get(1).getPath());
    }

    @Test
    public void previewPicksAnotherPictureAndHandsTheSelectionBack() throws Exception {
        MediaPickerActivity picker = open(MediaPickerBuilder.builder().setPreviewEnabled(true).setMaxCount(10)
                .setDataType(2).setShowGif(false));
        tap(picker, 0);
        RecyclerView grid = (RecyclerView) ((ViewGroup) picker.findViewById(R.id.container)).getChildAt(0);
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.picker_video_thumb).performClick();

        ShadowActivity.IntentForResult started = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(927, started.requestCode);
        MediaPreviewActivity preview = Robolectric.buildActivity(MediaPreviewActivity.class, started.intent).setup().get();
        waitFor(() -> ((ViewGroup) preview.findViewById(R.id.container)).getChildCount() > 0);
        preview.findViewById(R.id.__picker_selected).performClick();
        preview.finish();
        shadowOf(picker).receiveResult(started.intent, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());

        picker.findViewById(R.id.__picker_done).performClick();
        ArrayList<MediaInfo> picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("SELECTED_MEDIAS");
        assertEquals(2, picked.size());
        assertEquals(new File(root, "Pictures/c.png").getPath(), picked.get(0).getPath());
        assertEquals(new File(root, "Pictures/b.png").getPath(), picked.get(1).getPath());
    }

    @Test
    public void oneTapChoosesTheVideoToConvert() throws Exception {
        MediaPickerActivity picker = open(MediaPickerBuilder.builder().setMaxCount(1).setDataType(0));

        tap(picker, 0);

        assertTrue(picker.isFinishing());
        ArrayList<MediaInfo> picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("SELECTED_MEDIAS");
        assertEquals(1, picked.size());
        assertEquals(new File(root, "DCIM/clip.mp4").getPath(), picked.get(0).getPath());
        // the duration the device read from the file
        assertEquals(1000L, picked.get(0).getDuration(), 100);
    }
}
