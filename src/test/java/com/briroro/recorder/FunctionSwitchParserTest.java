package com.briroro.recorder;

import android.app.Application;
import android.os.Looper;

import com.briroro.recorder.components.activities.SplashActivity;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Remote switches: when the splash screen closes, pipe 6 turns the YouTube and Twitch live flags. */
@RunWith(RobolectricTestRunner.class)
public class FunctionSwitchParserTest {

    @Test
    public void splashAppliesPipeSix() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.getInstance(app);
        // Pipe 6 as the remote-config listener stores it, after the Application's own fetches (queued
        // before this one on the same background thread), so none of them can overwrite it.
        CountDownLatch stored = new CountDownLatch(1);
        GdprReporter.registerPipe("5d67904ce4b0469c83673464", (id, value) -> {
            PipeConfig.PipeStore.getInstance(app).putString(id,
                    "{\"youtube\":{\"enable\":false},\"twitch\":{\"enable\":false}}");
            stored.countDown();
        });
        assertTrue(stored.await(30, TimeUnit.SECONDS));
        try {
            Robolectric.buildActivity(SplashActivity.class).setup().destroy();
            for (int i = 0; i < 100 && (settings.isYoutubeEnabled() || settings.isTwitchEnabled()); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertFalse(settings.isYoutubeEnabled());
            assertFalse(settings.isTwitchEnabled());
        } finally {
            // Later tests go live on both platforms.
            PipeConfig.PipeStore.getInstance(app).putString("5d67904ce4b0469c83673464", "");
            settings.setYoutubeEnabled(true);
            settings.setTwitchEnabled(true);
        }
    }
}
