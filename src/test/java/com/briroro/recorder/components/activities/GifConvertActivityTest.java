package com.briroro.recorder.components.activities;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;

import com.briroro.recorder.ScreenshotFloatManagerTest;
import com.briroro.recorder.ShareHelper;
import com.briroro.recorder.StoragePaths;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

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
        File video = new File(app.getCacheDir(), "clip.mp4");
        assertTrue(video.createNewFile() || video.exists());
        String path = video.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        for (long ms = 0; ms < 1000; ms += 100) {
            Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            frame.eraseColor(0xFF000000 | (int) (ms * 200));
            ShadowMediaMetadataRetriever.addFrame(path, ms * 1000, frame);
        }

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
