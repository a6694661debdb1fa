package com.briroro.recorder;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.briroro.recorder.components.activities.RecordResultActivity;
import com.briroro.recorder.device.DeviceImageReader;
import com.briroro.recorder.device.DeviceMediaProjection;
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
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMediaProjection.class, DeviceImageReader.class})
public class GifFloatWindowManagerTest {
    private File gif;

    @After
    public void tearDown() {
        GifFloatWindowManager.disableGif(RuntimeEnvironment.getApplication());
        if (gif != null) {
            gif.delete();
        }
    }

    @Test
    public void gifButtonRecordsTenSecondsIntoAGifAndOpensItsResult() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        RecordManagerTest.grantCapture(app);

        GifFloatWindowManager.enableGif(app);
        View button = FloatingWindowManagerTest.findInWindows(app, R.id.gif_draggable_view);
        assertNotNull("the GIF button shows", button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(GifFloatWindowManager.isRecording());

        // The screen is captured on the recorder's own thread in real time; the 10 s limit runs on
        // the main clock, which passes 10 s here while about 3 s of frames are captured.
        Intent result = null;
        for (int i = 0; i < 400 && result == null; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            result = shadowOf(app).getNextStartedActivity();
            while (result != null && !RecordResultActivity.class.getName().equals(result.getComponent().getClassName())) {
                result = shadowOf(app).getNextStartedActivity();
            }
        }
        assertNotNull("the GIF result screen opens", result);
        assertEquals(1, result.getIntExtra("type", 0));
        gif = new File(result.getStringExtra("path"));
        assertEquals(StoragePaths.instance.getSavePath(), gif.getParent());
        assertTrue(gif.getName().matches("\\d{8}_\\d{6}\\.gif"));
        byte[] bytes = Files.readAllBytes(gif.toPath());
        assertEquals("GIF89a", new String(bytes, 0, 6, "US-ASCII"));
        assertEquals(0x3B, bytes[bytes.length - 1]);

        Robolectric.buildActivity(RecordResultActivity.class, result).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("the result screen shows the saved GIF", dialog.isShowing());
        assertEquals(app.getString(R.string.fenix_gid_saved),
                ((TextView) dialog.findViewById(R.id.title_tv)).getText().toString());
    }
}
