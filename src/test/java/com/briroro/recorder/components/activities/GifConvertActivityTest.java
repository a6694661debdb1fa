package com.briroro.recorder.components.activities;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.briroro.recorder.ScreenshotFloatManagerTest;
import com.briroro.recorder.ShareHelper;
import com.briroro.recorder.StoragePaths;
import com.briroro.recorder.Mp4RepairerTest;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GifConvertActivityTest {

    @After
    public void tearDown() {
        ScreenshotFloatManagerTest.deleteFiles(StoragePaths.gifDir.getPath());
    }

    @Test
    public void videoToGifSavesAGifThenOpensTheResultScreen() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        String path = Mp4RepairerTest.record(new File(app.getCacheDir(), "clip.mp4"), 64, 48, 1000).getPath();

        ShareHelper.startVideoToGif(app, path);
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(GifConvertActivity.class.getName(), screen.getComponent().getClassName());
        GifConvertActivity activity = Robolectric.buildActivity(GifConvertActivity.class, screen).setup().get();
        activity.findViewById(R.id.gif_convert_btn).performClick();

        Intent result = null;
        for (int i = 0; i < 200 && result == null; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            result = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("the result screen opens once the GIF is saved", result);
        assertEquals(VideoEditResultActivity.class.getName(), result.getComponent().getClassName());
        File[] gifs = new File(StoragePaths.gifDir.getPath()).listFiles();
        assertNotNull(gifs);
        assertEquals(1, gifs.length);
        byte[] head = new byte[6];
        try (FileInputStream in = new FileInputStream(gifs[0])) {
            assertEquals(6, in.read(head));
        }
        assertEquals("GIF89a", new String(head, "US-ASCII"));
    }
}
