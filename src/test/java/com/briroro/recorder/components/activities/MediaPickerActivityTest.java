package com.briroro.recorder.components.activities;

import static com.briroro.recorder.LibraryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.briroro.recorder.MediaInfo;
import com.briroro.recorder.MediaPickerBuilder;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

/**
 * The media picker as the tools tab opens it (MediaPickerBuilder): the device's pictures or videos
 * from MediaStore in a grid, picked and handed back under SELECTED_MEDIAS.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPickerActivityTest {

    /** The device's media table: three pictures and one video, newest first. */
    public static class DeviceMedia extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data", "_size", "title", "date_added",
                    "mime_type", "width", "height", "duration"});
            if (uri.toString().contains("video")) {
                cursor.addRow(new Object[]{9L, "/sdcard/DCIM/clip.mp4", 10L, "clip", 400L, "video/mp4", 720, 1280, 5000L});
            } else {
                cursor.addRow(new Object[]{3L, "/sdcard/Pictures/c.png", 10L, "c", 300L, "image/png", 10, 10, 0L});
                cursor.addRow(new Object[]{2L, "/sdcard/Pictures/b.png", 10L, "b", 200L, "image/png", 10, 10, 0L});
                cursor.addRow(new Object[]{1L, "/sdcard/DCIM/a.jpg", 10L, "a", 100L, "image/jpeg", 10, 10, 0L});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Activity host;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(DeviceMedia.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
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
        assertEquals("/sdcard/Pictures/c.png", picked.get(0).getPath());
        assertEquals("/sdcard/DCIM/a.jpg", picked.get(1).getPath());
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
        assertEquals("/sdcard/Pictures/c.png", picked.get(0).getPath());
        assertEquals("/sdcard/Pictures/b.png", picked.get(1).getPath());
    }

    @Test
    public void oneTapChoosesTheVideoToConvert() throws Exception {
        MediaPickerActivity picker = open(MediaPickerBuilder.builder().setMaxCount(1).setDataType(0));

        tap(picker, 0);

        assertTrue(picker.isFinishing());
        ArrayList<MediaInfo> picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("SELECTED_MEDIAS");
        assertEquals(1, picked.size());
        assertEquals("/sdcard/DCIM/clip.mp4", picked.get(0).getPath());
        assertEquals(5000L, picked.get(0).getDuration());
    }
}
