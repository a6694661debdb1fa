package com.briroro.recorder.components.activities;

import static com.briroro.recorder.LibraryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briroro.recorder.MediaItem;
import com.briroro.recorder.MergeToolsTest;
import com.briroro.recorder.Mp4RepairerTest;
import com.briroro.recorder.MusicItem;
import com.briroro.recorder.main.videos.merge.functions.common.toolview.multitrack.MultiTrackBar;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/**
 * The editor opened from the media picker: readable clips loaded (a broken one dropped with one
 * toast), and deleting every clip offers to start again.
 */
@RunWith(RobolectricTestRunner.class)
public class MergeVideoAndImageActivityTest {

    private static MediaItem item(String name, String mime, int width, int height, long duration) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        new java.io.FileOutputStream(file).close();
        MediaItem item = new MediaItem();
        item.setPath(file.getPath());
        item.setMimeType(mime);
        item.setWidth(width);
        item.setHeight(height);
        item.setDuration(duration);
        return item;
    }

    /** A 1280x720 video the picker gives without its size, read from the file's metadata. */
    private static MediaItem video(String duration) throws Exception {
        MediaItem item = item("clip.mp4", "video/mp4", 0, 0, 0);
        Mp4RepairerTest.record(new File(item.getPath()), 1280, 720, Long.parseLong(duration));
        return item;
    }

    /** Starts the editor as the tools tab does with the picked items (on a phone's mounted storage), and waits for its clips. */
    private ActivityController<MergeVideoAndImageActivity> open(ArrayList<MediaItem> items) throws Exception {
        com.briroro.recorder.LibraryTestSupport.mountStorage();
        Activity tools = Robolectric.buildActivity(Activity.class).setup().get();
        MergeVideoAndImageActivity.start(tools, items, "tools_video_edit");
        Intent intent = shadowOf(tools).getNextStartedActivity();
        ActivityController<MergeVideoAndImageActivity> controller =
                Robolectric.buildActivity(MergeVideoAndImageActivity.class, intent).setup();
        RecyclerView clips = controller.get().findViewById(R.id.merge_recycle_view);
        waitFor(() -> clips.getAdapter() != null);
        return controller;
    }

    @Test
    public void videoEditFromTheToolsTabOpensTheEditorWithItsControlsOnScreen() throws Exception {
        android.app.Application app = com.briroro.recorder.LibraryTestSupport.mountStorage();
        MediaPickerActivityTest.deviceMedia();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        while (shadowOf(app).getNextStartedActivity() != null) {
            // screens the start opened over home
        }
        // Tools tab > Video edit > the picker: the clip and the newest picture
        MergeToolsTest.item(home.findViewById(R.id.tools_recycle_view), 0).performClick();
        NewMediaPickerActivity picker = Robolectric.buildActivity(NewMediaPickerActivity.class,
                com.briroro.recorder.AppStart.nextStarted(app)).setup().get();
        RecyclerView grid = picker.findViewById(R.id.new_media_picker_content);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 4 && grid.findViewHolderForAdapterPosition(1) != null);
        MergeToolsTest.item(grid, 0).findViewById(R.id.picker_video_select).performClick();
        MergeToolsTest.item(grid, 1).findViewById(R.id.picker_video_select).performClick();
        picker.findViewById(R.id.new_picker_toolbar_done_btn).performClick();
        MergeVideoAndImageActivity editor = Robolectric.buildActivity(MergeVideoAndImageActivity.class,
                com.briroro.recorder.AppStart.nextStarted(app)).setup().get();
        RecyclerView clips = editor.findViewById(R.id.merge_recycle_view);
        waitFor(() -> clips.getAdapter() != null && clips.getAdapter().getItemCount() == 3);

        // title, Save, the preview's seek bar, each clip and the add item, and the function strip show with room
        assertEquals(editor.getString(R.string.fenix_video_edit), ((TextView) editor.findViewById(R.id.fenix_title)).getText().toString());
        View save = editor.findViewById(R.id.fenix_save);
        assertTrue(save.isShown() && save.isEnabled() && save.getHeight() > 0);
        View seek = editor.findViewById(R.id.merge_media_controller_progress);
        assertTrue(seek.isShown() && seek.getWidth() > 0 && seek.getHeight() > 0);
        for (int i = 0; i < 3; i++) {
            MergeToolsTest.item(clips, i);
        }
        RecyclerView functions = editor.findViewById(R.id.merge_function_recycle_view);
        assertEquals(editor.getString(R.string.fenix_common_trim),
                ((TextView) MergeToolsTest.item(functions, 0).findViewById(R.id.merge_function_name)).getText().toString());
    }

    @Test
    public void opensReadableClipsAndDropsBrokenOnes() throws Exception {
        MediaItem clip = video("4000");
        ArrayList<MediaItem> items = new ArrayList<>();
        items.add(clip);
        items.add(item("photo.png", "image/png", 640, 480, 0));
        items.add(item("broken.mp4", "video/mp4", 0, 0, 0));

        ActivityController<MergeVideoAndImageActivity> controller = open(items);

        RecyclerView clips = controller.get().findViewById(R.id.merge_recycle_view);
        // the two readable clips, then the add row
        assertEquals(3, clips.getAdapter().getItemCount());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.fenix_toast_msg);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fenix_merge_at_least_one_file_broken),
                toast.getText().toString());
    }

    @Test
    public void deletingTheLastClipOffersARestart() throws Exception {
        ArrayList<MediaItem> items = new ArrayList<>();
        items.add(item("photo.png", "image/png", 640, 480, 0));
        ActivityController<MergeVideoAndImageActivity> controller = open(items);
        RecyclerView clips = controller.get().findViewById(R.id.merge_recycle_view);

        MergeToolsTest.item(clips, 0).findViewById(R.id.merge_media_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.pos_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog restart = ShadowDialog.getLatestDialog();
        assertTrue(restart != confirm && restart.isShowing());
        TextView message = restart.findViewById(R.id.emoji_message);
        assertEquals(controller.get().getString(R.string.fenix_deleted_all_prompt), message.getText().toString());
    }

    /** Adds a 5 s song at the cursor through the music tool and its picker, and confirms it. */
    private static void addMusic(MergeVideoAndImageActivity editor) {
        ViewGroup tools = editor.findViewById(R.id.merge_tools_container);
        MergeToolsTest.tapFunction(editor, 1002);
        tools.findViewById(R.id.merge_bgm_add_btn).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(MusicPickerActivity.class.getName(), pick.intent.getComponent().getClassName());

        MusicItem song = new MusicItem();
        song.setPath("/sdcard/Music/song.mp3");
        song.setDisplayName("song.mp3");
        song.setDuration(5000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ArrayList<MusicItem> picked = new ArrayList<>();
        picked.add(song);
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("SELECTED_MEDIAS", picked));
        ViewGroup extra = editor.findViewById(R.id.merge_extra_container);
        extra.findViewById(R.id.merge_bgm_toolbar_confirm).performClick();
        tools.findViewById(R.id.merge_bgm_confirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The music pieces the music tool shows, opened again. */
    private static java.util.List<com.briroro.recorder.TimeRange> musicPieces(MergeVideoAndImageActivity editor) {
        MergeToolsTest.tapFunction(editor, 1002);
        ViewGroup tools = editor.findViewById(R.id.merge_tools_container);
        MultiTrackBar bar = tools.findViewById(R.id.merge_bgm_multi_track_bar);
        return bar.getAllPieces();
    }

    @Test
    public void musicPickedForTheVideoLandsOnItsMusicTrack() throws Exception {
        MediaItem clip = video("20000");
        ArrayList<MediaItem> items = new ArrayList<>();
        items.add(clip);
        MergeVideoAndImageActivity editor = open(items).get();

        addMusic(editor);

        // From the cursor (0); shorter than the video, it loops to the video's end.
        assertEquals(1, musicPieces(editor).size());
        assertEquals(0, musicPieces(editor).get(0).getStartTime());
        assertEquals(20000, musicPieces(editor).get(0).getEndTime());
    }

    @Test
    public void deletingAClipCutsTheMusicAtTheNewEnd() throws Exception {
        MediaItem clip = video("20000");
        ArrayList<MediaItem> items = new ArrayList<>();
        items.add(item("photo.png", "image/png", 640, 480, 0));
        items.add(clip);
        MergeVideoAndImageActivity editor = open(items).get();
        addMusic(editor);
        long before = musicPieces(editor).get(0).getEndTime();
        editor.findViewById(R.id.merge_bgm_close).performClick();

        RecyclerView clips = editor.findViewById(R.id.merge_recycle_view);
        MergeToolsTest.item(clips, 1).findViewById(R.id.merge_media_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The photo alone is left: the music now ends where the photo does.
        assertTrue(before > 20000);
        assertEquals(before - 20000, musicPieces(editor).get(0).getEndTime());
    }
}
