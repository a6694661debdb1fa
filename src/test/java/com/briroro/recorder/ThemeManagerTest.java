package com.briroro.recorder;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.briroro.recorder.components.activities.ThemeDetailActivity;
import com.briroro.recorder.components.activities.SettingsActivity;
import com.briroro.recorder.components.activities.SettingsActivityTest;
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
 * Themes: from the settings' theme row and the theme list, a theme of the content stand-in's list is
 * downloaded from it on its detail screen, then applied through ThemeManager.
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

        // the user taps the settings' theme row, then the theme's card in the list
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsActivityTest.row(settings.findViewById(R.id.recycleview), app.getString(R.string.fenix_common_theme)).performClick();
        Intent listIntent = shadowOf(app).getNextStartedActivity();
        ThemeListActivity list = Robolectric.buildActivity(ThemeListActivity.class, listIntent).setup().get();
        RecyclerView themes = list.findViewById(R.id.theme_list);
        waitFor(() -> themes.getChildCount() == 2);
        SettingsActivityTest.row(themes, "Blue").findViewById(R.id.theme_icon).performClick();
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
