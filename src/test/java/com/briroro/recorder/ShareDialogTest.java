package com.briroro.recorder;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static com.briroro.recorder.LibraryTestSupport.mountStorage;
import static com.briroro.recorder.LibraryTestSupport.png;
import static com.briroro.recorder.LibraryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

    private static final ComponentName CHAT = new ComponentName("com.example.chat", "com.example.chat.SendActivity");

    private final List<File> made = new ArrayList<>();

    @After
    public void tearDown() {
        // The app's folders are shared storage: the files made here must not reach other tests.
        for (File file : made) {
            file.delete();
        }
    }

    /** An installed app that takes ACTION_SEND of the given type. */
    private static void installChatApp(String type) throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(CHAT);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(type);
        pm.addIntentFilterForActivity(CHAT, filter);
    }

    private static FragmentActivity host(Fragment tab) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        return host;
    }

    /** Waits for the share sheet, taps its only app and returns the intent that went to it. */
    private static Intent sendThroughTheOnlyApp(Application app) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.fenix_share_list_recycle_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        assertEquals(1, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.fenix_share_item_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(CHAT, sent.getComponent());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        return sent;
    }

    /** The URI the app hands out must open the very file, through the app's declared FileProvider. */
    private static void assertOpens(Uri uri, File file) throws Exception {
        assertEquals("com.fenix.videoeditor.screenrecorder.fileprovider", uri.getAuthority());
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            assertEquals(file.length(), in.available());
        }
    }

    @Test
    public void videoRowShareSendsTheVideoToThePickedApp() throws Exception {
        Application app = mountStorage();
        installChatApp("video/*");
        File video = new File(StoragePaths.videoDir.getDirectory(), "20250101_100000.mp4");
        made.add(video);
        Mp4RepairerTest.record(video);
        MediaFileUtils.registerVideoAsync(app, video.getPath(), true);
        waitFor(() -> PictureRepository.queryVideos(app).size() == 1);
        FragmentActivity host = host(LocalVideosFragment.newInstance());
        RecyclerView list = host.findViewById(R.id.fenix_local_video_recycle_view);
        waitFor(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(1) != null);

        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.fenix_video_share).performClick();
        Intent sent = sendThroughTheOnlyApp(app);

        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("video/*", sent.getType());
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertOpens(sent.getParcelableExtra(Intent.EXTRA_STREAM), video);
    }

    @Test
    public void picturesTabSharesTheSelectedPicturesInOneIntent() throws Exception {
        Application app = mountStorage();
        installChatApp("image/*");
        String dir = StoragePaths.Pictures.getDirectory();
        File first = png(new File(dir, "20250101_100000_rmscr.png"), 20, 40);
        File second = png(new File(dir, "20250101_110000_rmedited.png"), 30, 40);
        made.add(first);
        made.add(second);
        MediaFileUtils.registerImage(app, first.getPath(), false);
        MediaFileUtils.registerImage(app, second.getPath(), false);
        FragmentActivity host = host(PictureListFragment.newInstance());
        RecyclerView grid = host.findViewById(R.id.fenix_picture_list_recycle_view);
        waitFor(() -> grid.getAdapter() != null && grid.findViewHolderForAdapterPosition(2) != null);

        for (int position = 1; position <= 2; position++) {
            grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.fenix_picture_list_tick).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        host.findViewById(R.id.fenix_picture_list_share).performClick();
        Intent sent = sendThroughTheOnlyApp(app);

        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        ArrayList<Uri> uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertNotEquals(uris.get(0), uris.get(1));
        for (Uri uri : uris) {
            assertOpens(uri, new File(dir, uri.getLastPathSegment()));
        }
    }

    @Test
    public void copyLinkPutsTheLiveLinkOnTheClipboardAndCloses() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] shared = new String[1];
        // The live screens share their stream link this way, offering the copy item first.
        ShareHelper.share(activity, "https://www.twitch.tv/fenix", new ShareDialog.ShareListener() {
            @Override
            public void onShared(String path, String pkg, String payload) {
                shared[0] = payload;
            }

            @Override
            public void onCancelled() {
            }
        });
        Dialog dialog = null;
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        assertNotNull("the share sheet shows", dialog);
        RecyclerView list = dialog.findViewById(R.id.fenix_share_list_recycle_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(activity.getString(R.string.fenix_copy_link),
                ((TextView) first.findViewById(R.id.fenix_share_label)).getText().toString());

        first.findViewById(R.id.fenix_share_item_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://www.twitch.tv/fenix", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("share_item_copy_nam", shared[0]);
        assertFalse(dialog.isShowing());
    }
}
