package com.briroro.recorder;

import static com.briroro.recorder.LibraryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The per-video menu's rename (RenameDialog through VideoRenamer) and delete (DeleteVideoDialog
 * through ShareHelper) on real files.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoMenuDialogsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ListItem row(File video) {
        PickerItem item = MetadataReader.readMetadata(activity, video.getPath());
        ListItem row = new ListItem();
        row.setType(ListItem.TYPE_LOCAL_VIDEO);
        row.setData(item);
        return row;
    }

    @Test
    public void renameKeepsTheFolderAndExtensionAndRefusesTakenNames() throws Exception {
        File clip = tmp.newFile("clip.mp4");
        File taken = tmp.newFile("taken.mp4");
        ArrayList<ListItem> rows = new ArrayList<>();
        rows.add(row(clip));
        rows.add(row(taken));
        int[] renamed = {-1};
        VideoRenamer.show(activity, (PickerItem) rows.get(0).getData(), rows, position -> renamed[0] = position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.et_name_editor);

        name.setText("");
        assertFalse(dialog.findViewById(R.id.pos_btn).isEnabled());
        name.setText("taken");
        dialog.findViewById(R.id.pos_btn).performClick();
        // A name in use keeps the dialog open and the file as it was.
        assertTrue(dialog.isShowing());
        assertTrue(clip.exists());

        name.setText("my:trip?");
        assertEquals("mytrip", name.getText().toString());
        dialog.findViewById(R.id.pos_btn).performClick();

        assertFalse(dialog.isShowing());
        assertFalse(clip.exists());
        assertTrue(new File(tmp.getRoot(), "mytrip.mp4").exists());
        assertEquals(0, renamed[0]);
        assertEquals(new File(tmp.getRoot(), "mytrip.mp4").getPath(), ((PickerItem) rows.get(0).getData()).getPath());
    }

    @Test
    public void confirmingTheOfferedNameKeepsTheFile() throws Exception {
        File clip = tmp.newFile("20250302_090000.mp4");
        ArrayList<ListItem> rows = new ArrayList<>();
        rows.add(row(clip));
        VideoRenamer.show(activity, (PickerItem) rows.get(0).getData(), rows, null);
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertEquals("20250302_090000", ((EditText) dialog.findViewById(R.id.et_name_editor)).getText().toString());
        dialog.findViewById(R.id.pos_btn).performClick();
        assertTrue(clip.exists());
        assertEquals(1, tmp.getRoot().list().length);
    }

    @Test
    public void batchDeleteRemovesTheFilesAndTellsTheLists() throws Exception {
        File a = tmp.newFile("a.mp4");
        File b = tmp.newFile("b.mp4");
        List<String> told = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                told.add(intent.getStringExtra("key_video_path"));
            }
        }, new IntentFilter("com.briroro.recorder.action.DELETE_VIDEO"));
        boolean[] finished = {false};
        ArrayList<String> paths = new ArrayList<>();
        paths.add(a.getPath());
        paths.add(b.getPath());
        ShareHelper.deleteVideos(activity, paths, new DeleteVideoDialog.BatchDeleteListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onFinished(boolean success) {
                finished[0] = success;
            }
        });

        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        waitFor(() -> finished[0]);

        assertFalse(a.exists());
        assertFalse(b.exists());
        assertEquals(paths, told);
    }
}
