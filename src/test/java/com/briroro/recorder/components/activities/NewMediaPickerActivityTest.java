package com.briroro.recorder.components.activities;

import static com.briroro.recorder.LibraryTestSupport.mountStorage;
import static com.briroro.recorder.LibraryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.briroro.recorder.MediaItem;
import com.briroro.recorder.MediaPicker;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The editor's media picker over the device's media table: videos and pictures together, newest
 * first, narrowed by folder, and the picks handed back in the order they were made.
 */
@RunWith(RobolectricTestRunner.class)
public class NewMediaPickerActivityTest {

    @After
    public void tearDown() {
        // The picker keeps its callbacks in static fields until it is destroyed.
        NewMediaPickerActivity.setMultiSelectCallback(null);
        NewMediaPickerActivity.setResultCallback(null);
    }

    private static void showFolder(NewMediaPickerActivity picker, int position) throws Exception {
        picker.findViewById(R.id.new_media_picker_filter_layout).performClick();
        Field field = NewMediaPickerActivity.class.getDeclaredField("folderPopup");
        field.setAccessible(true);
        ((ListPopupWindow) field.get(picker)).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(RecyclerView grid, int position) {
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.picker_video_select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void picksAcrossFoldersAndHandsThePicksBack() throws Exception {
        Application app = mountStorage();
        File root = MediaPickerActivityTest.deviceMedia();
        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> picked = new ArrayList<>();
        new MediaPicker.MediaPickerBuilder(editor).setMediaType(2).setSelectMode(2).setMultiSelect(true).setMinCount(1)
                .setResultListener(items -> {
                    for (MediaItem item : items) {
                        picked.add(item.getPath());
                    }
                })
                .start();
        NewMediaPickerActivity picker = Robolectric.buildActivity(NewMediaPickerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        RecyclerView grid = picker.findViewById(R.id.new_media_picker_content);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 4
                && grid.findViewHolderForAdapterPosition(3) != null);

        // Folders: everything, all videos, then each folder in the order its newest item comes.
        showFolder(picker, 3);
        assertEquals("Pictures", ((TextView) picker.findViewById(R.id.new_media_picker_filter_text)).getText().toString());
        assertEquals(2, grid.getAdapter().getItemCount());
        tap(grid, 1);
        showFolder(picker, 1);
        assertEquals(1, grid.getAdapter().getItemCount());
        tap(grid, 0);
        assertTrue(picker.findViewById(R.id.new_picker_toolbar_done_btn).isEnabled());
        assertEquals("Done (2)", ((TextView) picker.findViewById(R.id.new_picker_toolbar_done_btn)).getText().toString());

        picker.findViewById(R.id.new_picker_toolbar_done_btn).performClick();
        assertEquals(List.of(new File(root, "Pictures/b.png").getPath(), new File(root, "DCIM/clip.mp4").getPath()), picked);
        assertTrue(picker.isFinishing());
    }
}
