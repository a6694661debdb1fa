package com.briroro.recorder;

import static com.briroro.recorder.LibraryTestSupport.mountStorage;
import static com.briroro.recorder.LibraryTestSupport.png;
import static com.briroro.recorder.LibraryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.briroro.recorder.components.activities.DialogActivity;
import com.briroro.recorder.components.activities.MediaPreviewActivity;
import com.briroro.recorder.components.activities.PictureEditActivity;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * A saved screenshot's notification: its click opens the picture, its share button the share
 * sheet and its edit button the picture editor, each taking the notification down.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenshotNotifierTest {

    private File shot;

    @After
    public void tearDown() {
        if (shot != null) {
            shot.delete();
        }
    }

    /** Posts the notification as a saved screenshot does and returns it. */
    private Notification post(Application app) throws Exception {
        shot = png(new File(StorageConfig.storage.getDirectory(), "20260101_120000_rmscr.jpg"), 40, 80);
        NotificationCanceller.post(app, NotificationFactory.createScreenshotNotification(app,
                Bitmap.createBitmap(4, 8, Bitmap.Config.ARGB_8888), shot.getPath()));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(nm).getNotification("203_", 203);
        assertNotNull(posted);
        return posted;
    }

    /** Taps the expanded notification's button at index (share, edit, delete). */
    private static void tapButton(Application app, Notification posted, int index) {
        ViewGroup expanded = (ViewGroup) posted.bigContentView.apply(app, new FrameLayout(app));
        ViewGroup buttons = expanded.findViewById(R.id.buttons);
        buttons.getChildAt(index).findViewById(R.id.action_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent nextStarted(Application app, Class<?> screen) {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void clickShareAndEditOpenTheirScreens() throws Exception {
        Application app = mountStorage();
        Notification posted = post(app);

        app.sendBroadcast(shadowOf(posted.contentIntent).getSavedIntent());
        shadowOf(Looper.getMainLooper()).idle();
        Intent watch = nextStarted(app, MediaPreviewActivity.class);
        assertEquals(shot.getPath(), PathListCache.get(watch.getStringExtra("preview_path_list_key")).get(0));

        tapButton(app, posted, 1);
        Intent edit = nextStarted(app, PictureEditActivity.class);
        assertEquals(shot.getPath(), edit.getStringExtra("path"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification("203_", 203));
        shadowOf(app).clearNextStartedActivities();

        // The sheet needs an activity window: from the notification it opens over DialogActivity.
        tapButton(app, posted, 0);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Robolectric.buildActivity(DialogActivity.class, nextStarted(app, DialogActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.fenix_share_list_recycle_view));
    }

    @Test
    public void actionsOnAScreenshotDeletedMeanwhileOpenNothing() throws Exception {
        Application app = mountStorage();
        Notification posted = post(app);
        shot.delete();

        tapButton(app, posted, 1);
        tapButton(app, posted, 0);
        assertNull(shadowOf(app).getNextStartedActivity());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.fenix_toast_msg);
        assertEquals(app.getString(R.string.fenix_picture_not_found), toast.getText().toString());
    }
}
