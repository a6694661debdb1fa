package com.briroro.recorder;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.briroro.recorder.device.DeviceImageReader;
import com.briroro.recorder.device.DeviceMediaProjection;
import com.briroro.recorder.components.activities.DialogActivity;
import com.briroro.recorder.components.receivers.FenixReceiver;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMediaProjection.class, DeviceImageReader.class})
public class ScreenshotFloatManagerTest {

    @After
    public void tearDown() {
        // The screenshots folder is shared storage: the files made here must not reach other tests.
        ScreenshotFloatManager.hide(RuntimeEnvironment.getApplication());
        deleteFiles(StorageConfig.storage.getDirectory());
    }

    public static void deleteFiles(String dir) {
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    @Test
    public void floatingButtonSavesTheScreenAsJpegAndNotifies() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        RecordManagerTest.grantCapture(app);

        ScreenshotFloatManager.enable(app);
        View button = FloatingWindowManagerTest.findInWindows(app, R.id.screenshot_draggable_view);
        assertNotNull("the floating screenshot button shows", button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        File[] shots = new File(StorageConfig.storage.getDirectory()).listFiles();
        assertNotNull(shots);
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().matches("\\d{8}_\\d{6}_rmscr\\.jpg"));
        assertTrue(shots[0].length() > 0);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull("the screenshot notification is posted", shadowOf(nm).getNotification("203_", 203));
    }

    @Test
    public void notificationDeleteAsksThenDeletesTheScreenshot() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        File shot = new File(StorageConfig.storage.getDirectory(), "20260101_120000_rmscr.jpg");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            out.write(new byte[]{1, 2, 3});
        }
        String action = "com.briroro.screenshot.notification.DELETE_SCREENSHOT";
        Bundle extras = new Bundle();
        extras.putString("file_path", shot.getPath());
        app.sendBroadcast(new Intent(app, FenixReceiver.class).setAction(action).putExtra(action, extras)
                .setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("deleting waits for the confirmation", shot.exists());

        Intent dialog = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(DialogActivity.class, dialog).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();
        for (int i = 0; i < 50 && shot.exists(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(shot.exists());
    }
}
