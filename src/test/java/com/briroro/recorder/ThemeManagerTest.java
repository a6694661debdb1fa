package com.briroro.recorder;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.briroro.recorder.components.activities.ThemeDetailActivity;
import com.briroro.recorder.components.activities.ThemeListActivity;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static com.briroro.recorder.LibraryTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Themes: from its detail screen, a theme of the content stand-in's list is downloaded from it, then
 * applied through ThemeManager.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {

    @Test
    public void downloadsThenAppliesTheme() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try {
            run(app);
        } finally {
            // Back to the built-in theme and no float window, as the app's later tests expect it.
            ThemeManager.getInstance().useDefaultTheme();
            if (FloatingWindowManager.isShowing()) {
                FloatingWindowManager.getInstance(app).destroy();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void run(Application app) throws Exception {
        // The app's start fetched the theme list, remote-config pipe 9 (registered with an empty id), from
        // the content stand-in.
        waitFor(() -> PipeManager.getInstance(app).getPipeValue(9).contains("\"blue\""));

        ThemeListActivity list = Robolectric.buildActivity(ThemeListActivity.class).setup().get();
        ThemeDetailActivity.start(list, "blue", "setting");
        Intent intent = shadowOf(list).getNextStartedActivity();
        ThemeDetailActivity detail = Robolectric.buildActivity(ThemeDetailActivity.class, intent).setup().get();
        TextView button = detail.findViewById(R.id.theme_button);
        assertEquals(app.getString(R.string.fenix_common_download), button.getText().toString());

        button.performClick();
        waitFor(() -> app.getString(R.string.fenix_common_apply).equals(button.getText().toString()));
        assertTrue(new File(ThemeStorage.getThemeDir(app), "blue/3.THEME").isFile());

        button.performClick();
        waitFor(detail::isFinishing);
        assertEquals("blue", ThemePrefs.getInstance(app).getThemeName());
    }
}
