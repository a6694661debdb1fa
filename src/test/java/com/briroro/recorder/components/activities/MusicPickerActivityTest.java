package com.briroro.recorder.components.activities;

import static com.briroro.recorder.LibraryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;

import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.briroro.recorder.LibraryTestSupport;
import com.briroro.recorder.LocalMusicFragment;
import com.briroro.recorder.MediaInfo;
import com.briroro.recorder.MediaPickerBuilder;
import com.briroro.recorder.device.DeviceMediaStore;
import com.briroro.recorder.Mp4RepairerTest;
import com.briroro.recorder.MusicItem;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The editor's music picker: the device's tracks listed by folder, newest first, and an added track
 * handed back to the editor; a track the device can't decode is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicPickerActivityTest {

    /** The device's audio table (MediaStore), as its media provider serves it. */
    public static class AudioStore extends ContentProvider {
        static final List<Map<String, Object>> ROWS = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (projection == null) {
                projection = ROWS.isEmpty() ? new String[0] : ROWS.get(0).keySet().toArray(new String[0]);
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map<String, Object> row : ROWS) {
                if (selection == null || row.get(MediaStore.Audio.Media.DATA).equals(args[0])) {
                    Object[] values = new Object[projection.length];
                    for (int i = 0; i < projection.length; i++) {
                        values[i] = row.get(projection[i]);
                    }
                    cursor.addRow(values);
                }
            }
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private File musicDir;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        musicDir = new File(app.getFilesDir(), "Music");
        AudioStore.ROWS.clear();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new AudioStore());
    }

    private String addTrack(File dir, String name, long dateAdded, boolean decodable) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        new java.io.FileOutputStream(file).close();
        Map<String, Object> row = new LinkedHashMap<>();
        row.put(MediaStore.Audio.Media._ID, AudioStore.ROWS.size() + 1);
        row.put(MediaStore.Audio.Media.DATA, file.getPath());
        row.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        row.put(MediaStore.Audio.Media.DURATION, 30000L);
        row.put(MediaStore.Audio.Media.ALBUM_ID, 1);
        row.put(MediaStore.Audio.Media.DATE_ADDED, dateAdded);
        row.put(MediaStore.Audio.Media.SIZE, 1000L);
        AudioStore.ROWS.add(row);
        if (decodable) {
            Mp4RepairerTest.record(file, 320, 240, 1000);
        }
        return file.getPath();
    }

    /** Opens the picker and waits for the scan; returns the local page. */
    private LocalMusicFragment open(ActivityController<MusicPickerActivity> controller) throws Exception {
        controller.setup();
        LocalMusicFragment page = (LocalMusicFragment) controller.get().getSupportFragmentManager()
                .getFragments().get(0);
        waitFor(() -> page.getAdapter().getItemCount() > 1);
        return page;
    }

    private RecyclerView.ViewHolder row(LocalMusicFragment page, int position) {
        LocalMusicFragment.MusicAdapter adapter = page.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(
                new FrameLayout(page.getContext()), adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    @Test
    public void addedTrackReturnsToTheEditor() throws Exception {
        addTrack(musicDir, "old.mp3", 100, true);
        String newest = addTrack(new File(musicDir.getParentFile(), "Songs"), "new.m4a", 200, true);
        ActivityController<MusicPickerActivity> controller = Robolectric.buildActivity(MusicPickerActivity.class);
        LocalMusicFragment page = open(controller);

        // All the tracks first (newest on top), then a folder a directory, and the file-picker row.
        assertEquals(3, page.getAdapter().getItemCount());
        TextView folder = page.getView().findViewById(R.id.file_dir);
        assertEquals("All music", folder.getText().toString());
        RecyclerView.ViewHolder top = row(page, 0);
        assertEquals("new.m4a", ((TextView) top.itemView.findViewById(R.id.music_name)).getText().toString());

        top.itemView.findViewById(R.id.music_add).performClick();
        MusicPickerActivity activity = controller.get();
        waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ArrayList<MusicItem> picked = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("SELECTED_MEDIAS");
        assertEquals(newest, picked.get(0).getPath());
        assertEquals(30000L, picked.get(0).getDuration());
    }

    @Test
    public void photoInDcimAndSongInMusicFromBeforeTheStartAreInThePickers() throws Exception {
        // put there before the device's media table is first read: the media scan finds them
        LibraryTestSupport.mountStorage();
        File photo = LibraryTestSupport.png(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "photo.png"), 10, 10);
        Mp4RepairerTest.song(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "song.m4a"), 3000);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new DeviceMediaStore());

        LocalMusicFragment page = open(Robolectric.buildActivity(MusicPickerActivity.class));
        assertEquals("song.m4a", ((TextView) row(page, 0).itemView.findViewById(R.id.music_name)).getText().toString());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MediaPickerBuilder.builder().setMaxCount(1).setDataType(2).setShowGif(false).setShowCamera(false).startForResult(host, 7);
        MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class,
                shadowOf(host).getNextStartedActivityForResult().intent).setup().get();
        ViewGroup container = picker.findViewById(R.id.container);
        waitFor(() -> container.getChildCount() > 0 && ((RecyclerView) container.getChildAt(0)).findViewHolderForAdapterPosition(0) != null);
        RecyclerView grid = (RecyclerView) container.getChildAt(0);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.picker_video_select).performClick();
        picker.findViewById(R.id.__picker_done).performClick();
        ArrayList<MediaInfo> picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("SELECTED_MEDIAS");
        assertEquals(photo.getPath(), picked.get(0).getPath());
    }

    @Test
    public void undecodableTrackIsRefused() throws Exception {
        addTrack(musicDir, "broken.mp3", 100, false);
        ActivityController<MusicPickerActivity> controller = Robolectric.buildActivity(MusicPickerActivity.class);
        LocalMusicFragment page = open(controller);

        row(page, 0).itemView.findViewById(R.id.music_add).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);

        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.fenix_toast_msg);
        assertEquals("This music file is not supported", toast.getText().toString());
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void noTracksShowsTheEmptyPageWithTheFilePicker() throws Exception {
        ActivityController<MusicPickerActivity> controller = Robolectric.buildActivity(MusicPickerActivity.class).setup();
        LocalMusicFragment page = (LocalMusicFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
        waitFor(() -> page.getView() != null && page.getView().findViewById(R.id.fenix_empty_icon) != null);

        assertTrue(page.getView().findViewById(R.id.fenix_empty_icon) != null);
        assertEquals(1, page.getAdapter().getItemCount());
    }

    @Test
    public void trackPickedFromFilesIsReturnedWhenItsFormatIsSupported() throws Exception {
        addTrack(musicDir, "song.mp3", 100, true);
        File flac = new File(musicDir, "song.flac");
        new java.io.FileOutputStream(flac).close();
        ActivityController<MusicPickerActivity> controller = Robolectric.buildActivity(MusicPickerActivity.class);
        LocalMusicFragment page = open(controller);
        MusicPickerActivity activity = controller.get();

        // the trailing "can't find your music" row opens the system's file picker
        row(page, page.getAdapter().getItemCount() - 1).itemView.performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(flac)));
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.fenix_toast_msg);
        assertEquals("This music file is not supported", toast.getText().toString());
        assertFalse(activity.isFinishing());

        row(page, page.getAdapter().getItemCount() - 1).itemView.performClick();
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(musicDir, "song.mp3"))));
        assertTrue(activity.isFinishing());
        ArrayList<MusicItem> picked = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("SELECTED_MEDIAS");
        assertEquals("song.mp3", picked.get(0).getName());
    }

    @Test
    public void trackPickedFromFilesWithAnUpperCaseSuffixIsReturned() throws Exception {
        String song = addTrack(musicDir, "SONG.MP3", 100, true);
        ActivityController<MusicPickerActivity> controller = Robolectric.buildActivity(MusicPickerActivity.class);
        LocalMusicFragment page = open(controller);
        MusicPickerActivity activity = controller.get();

        row(page, page.getAdapter().getItemCount() - 1).itemView.performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(song))));
        assertTrue(activity.isFinishing());
        ArrayList<MusicItem> picked = shadowOf(activity).getResultIntent().getParcelableArrayListExtra("SELECTED_MEDIAS");
        assertEquals(song, picked.get(0).getPath());
    }
}
