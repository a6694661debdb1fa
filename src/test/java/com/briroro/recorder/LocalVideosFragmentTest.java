package com.briroro.recorder;

import static com.briroro.recorder.LibraryTestSupport.mountStorage;
import static com.briroro.recorder.LibraryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briroro.recorder.components.activities.LocalVideoPlayerActivity;
import com.briroro.recorder.module.player.FenixVideoPlayer;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The local videos tab: the registered MP4s under their all/recorded/edited filters, the free/total
 * space, the list kept current by the VIDEO_CREATED and DELETE_VIDEO broadcasts, a tapped row played, and
 * broken recordings repaired from the repair card and from a row's repair button.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalVideosFragmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String video(String name) throws Exception {
        File file = Mp4RepairerTest.record(tmp.newFile(name), 720, 1280, 3000);
        MediaFileUtils.registerVideoAsync(RuntimeEnvironment.getApplication(), file.getPath(), true);
        return file.getPath();
    }

    private boolean migrated;

    @Before
    public void setUp() throws Exception {
        LibraryTestSupport.noCloudCards();
    }

    @After
    public void tearDown() {
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setLegacyVideosMigrated(migrated);
        RepairManager.release();
        File[] videos = new File(StoragePaths.videoDir.getDirectory()).listFiles();
        for (File file : videos == null ? new File[0] : videos) {
            file.delete();
        }
    }

    @Test
    public void repairCardRebuildsTheBrokenRecordingIntoTheList() throws Exception {
        Application app = mountStorage();
        // The first start registered the folder's old videos; then a recording was cut off
        // before its end: in the videos folder but never registered.
        migrated = AppSettings.getInstance(app).isLegacyVideosMigrated();
        AppSettings.getInstance(app).setLegacyVideosMigrated(true);
        File broken = new File(StoragePaths.videoDir.getDirectory(), "20250101_100000.mp4");
        Mp4RepairerTest.cutMoov(Mp4RepairerTest.record(broken));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, LocalVideosFragment.newInstance()).commitNow();
        RecyclerView list = host.findViewById(R.id.fenix_local_video_recycle_view);
        waitFor(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(1) instanceof RepairViewHolder);

        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.repair_video_btn).performClick();
        // Without an orientation mark in its name the user says how it was held.
        ShadowDialog.getLatestDialog().findViewById(R.id.vertical_layout).performClick();

        waitFor(() -> list.getAdapter().getItemCount() == 2
                && list.findViewHolderForAdapterPosition(1) instanceof LocalVideoViewHolder);
        assertFalse(broken.exists());
        String[] names = new File(StoragePaths.videoDir.getDirectory()).list((dir, name) -> name.endsWith(".mp4"));
        assertEquals(1, names.length);
        assertTrue(names[0].matches("Repaired_\\d{8}_\\d{6}\\.mp4"));
    }

    @Test
    public void aRowsRepairButtonRebuildsABrokenRecording() throws Exception {
        Application app = mountStorage();
        // A listed recording whose end was lost since, as a crash while it was written over would leave it.
        File broken = Mp4RepairerTest.record(new File(StoragePaths.videoDir.getDirectory(), "20250101_100000.mp4"), 320, 240, 2000);
        MediaFileUtils.registerVideoAsync(app, broken.getPath(), true);
        waitFor(() -> PictureRepository.queryVideos(app).size() == 1);
        Mp4RepairerTest.cutMoov(broken);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, LocalVideosFragment.newInstance()).commitNow();
        RecyclerView list = host.findViewById(R.id.fenix_local_video_recycle_view);
        waitFor(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(1) instanceof LocalVideoViewHolder);
        View repair = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.fenix_video_repair);
        assertEquals(View.VISIBLE, repair.getVisibility());

        repair.performClick();
        waitFor(() -> {
            String[] names = new File(StoragePaths.videoDir.getDirectory()).list((dir, name) -> name.startsWith("Repaired_"));
            return names.length == 1 && list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null
                    && ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.fenix_video_name)).getText().toString().startsWith("Repaired_");
        });
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.GONE, row.findViewById(R.id.fenix_video_repair).getVisibility());
        assertEquals("00:02", ((TextView) row.findViewById(R.id.video_duration)).getText().toString());
    }

    @Test
    public void tappingARowPlaysThatVideo() throws Exception {
        Application app = mountStorage();
        video("20250101_100000.mp4");
        video("20250102_100000.mp4");
        waitFor(() -> PictureRepository.queryVideos(app).size() == 2);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, LocalVideosFragment.newInstance()).commitNow();
        RecyclerView list = host.findViewById(R.id.fenix_local_video_recycle_view);
        waitFor(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(2) != null);
        View row = list.findViewHolderForAdapterPosition(2).itemView;
        row.findViewById(R.id.fenix_video_container).performClick();

        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(LocalVideoPlayerActivity.class.getName(), play.getComponent().getClassName());
        String path = play.getStringExtra("path");
        assertTrue(path.contains(((TextView) row.findViewById(R.id.fenix_video_name)).getText()));
        LocalVideoPlayerActivity player = Robolectric.buildActivity(LocalVideoPlayerActivity.class, play).setup().get();
        FenixVideoPlayer video = player.findViewById(R.id.local_player);
        idle(1000);
        assertTrue(video.isPlaying());
        int position = video.getCurrentPosition();
        assertTrue(position >= 900);

        player.findViewById(R.id.media_controller_pause).performClick();
        idle(1000);
        assertFalse(video.isPlaying());
        assertEquals(position, video.getCurrentPosition(), 100);

        SeekBar bar = player.findViewById(R.id.media_controller_progress);
        assertEquals(3000, bar.getMax());
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
        idle(100);
        assertEquals(2500, video.getCurrentPosition());
        player.findViewById(R.id.media_controller_pause).performClick();
        idle(300);
        assertTrue(video.isPlaying());
        assertTrue(video.getCurrentPosition() > 2500);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void listsFiltersAndFollowsTheBroadcasts() throws Exception {
        Application app = mountStorage();
        video("20250101_100000.mp4");
        String edited = video("trip_edited.mp4");
        waitFor(() -> PictureRepository.queryVideos(app).size() == 2);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, LocalVideosFragment.newInstance()).commitNow();
        RecyclerView list = host.findViewById(R.id.fenix_local_video_recycle_view);
        // The filter header, then the two videos.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3
                && list.findViewHolderForAdapterPosition(0) != null);
        // each row with the duration the device reads from the file
        TextView duration = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.video_duration);
        assertEquals("00:03", duration.getText().toString());
        TextView space = host.findViewById(R.id.fenix_local_space);
        assertTrue(space.getText().toString().matches("\\d+\\.\\d\\d GB free of \\d+\\.\\d\\d GB"));

        video("20250102_100000.mp4");
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        // An updated video's row is drawn again.
        int[] changed = {-1};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                changed[0] = positionStart;
            }
        });
        BroadcastHelper.getInstance(app).sendBroadcast(
                new Intent("com.briroro.recorder.action.ACTION_UPDATE_VIDEO").putExtra("key_video_path", edited));
        waitFor(() -> changed[0] > 0);
        list.scrollToPosition(changed[0]);
        waitFor(() -> list.findViewHolderForAdapterPosition(changed[0]) != null);
        TextView updated = list.findViewHolderForAdapterPosition(changed[0]).itemView.findViewById(R.id.fenix_video_name);
        assertTrue(updated.getText().toString().contains("trip_edited"));
        Intent deleted = new Intent("com.briroro.recorder.action.DELETE_VIDEO");
        deleted.putExtra("key_video_path", edited);
        BroadcastHelper.getInstance(app).sendBroadcast(deleted);
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        // The edited filter now holds no video: the header alone.
        list.scrollToPosition(0);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        RecyclerView.ViewHolder header = list.findViewHolderForAdapterPosition(0);
        header.itemView.findViewById(R.id.fenix_list_select_dir).performClick();
        Field field = header.getClass().getDeclaredField("popup");
        field.setAccessible(true);
        ((ListPopupWindow) field.get(header)).performItemClick(2);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
    }
}
