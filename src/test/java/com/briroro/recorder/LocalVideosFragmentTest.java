package com.briroro.recorder;

import static com.briroro.recorder.LibraryTestSupport.mountStorage;
import static com.briroro.recorder.LibraryTestSupport.waitFor;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.lang.reflect.Field;

/**
 * The local videos tab: the registered MP4s under their all/recorded/edited filters, the free/total
 * space, and the list kept current by the VIDEO_CREATED and DELETE_VIDEO broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalVideosFragmentTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String video(String name) throws Exception {
        File file = tmp.newFile(name);
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "720");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1280");
        MediaFileUtils.registerVideoAsync(RuntimeEnvironment.getApplication(), file.getPath(), true);
        return file.getPath();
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
        TextView space = host.findViewById(R.id.fenix_local_space);
        assertTrue(space.getText().toString().matches("Store space \\d+\\.\\d\\d \\d+\\.\\d\\d"));

        video("20250102_100000.mp4");
        waitFor(() -> list.getAdapter().getItemCount() == 4);
        Intent deleted = new Intent("com.briroro.recorder.action.DELETE_VIDEO");
        deleted.putExtra("key_video_path", edited);
        BroadcastHelper.getInstance(app).sendBroadcast(deleted);
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        // The edited filter now holds no video: the header alone.
        RecyclerView.ViewHolder header = list.findViewHolderForAdapterPosition(0);
        header.itemView.findViewById(R.id.fenix_list_select_dir).performClick();
        Field field = header.getClass().getDeclaredField("popup");
        field.setAccessible(true);
        ((ListPopupWindow) field.get(header)).performItemClick(2);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
    }
}
