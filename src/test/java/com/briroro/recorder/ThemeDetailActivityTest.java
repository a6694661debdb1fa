package com.briroro.recorder;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.briroro.recorder.components.activities.ThemeDetailActivity;
import com.briroro.recorder.components.activities.ThemeListActivity;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Themes: a downloaded theme, opened from the theme grid, is deleted from its detail screen after the confirmation; its files
 * go and the screen offers the download again.
 */
@RunWith(RobolectricTestRunner.class)
public class ThemeDetailActivityTest {

    /** The theme list is loaded once a process: start from, and leave, a fresh repository. */
    @Before
    @After
    public void freshRepository() throws Exception {
        Field instance = ThemeRepository.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, new ThemeRepository());
    }

    /** In place of the theme list that the start fetched from the content stand-in, theme alone: its detail screen, opened from the grid. */
    private static ThemeDetailActivity openDetail(Application app, String theme, String name) throws Exception {
        LibraryTestSupport.startFetched();
        shadowOf(Looper.getMainLooper()).idle();
        PipeConfig.PipeStore.getInstance(app).putString("", "[" + theme + "]");
        ThemeListActivity list = Robolectric.buildActivity(ThemeListActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the grid shows the built-in theme and this one; tapping its icon opens its detail screen
        RecyclerView grid = list.findViewById(R.id.theme_list);
        assertEquals(2, grid.getAdapter().getItemCount());
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        View item = grid.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(name, ((TextView) item.findViewById(R.id.theme_name)).getText().toString());
        item.findViewById(R.id.theme_icon).performClick();
        ThemeDetailActivity detail = Robolectric.buildActivity(ThemeDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    @Test
    public void aThemeMissingOnTheServerSaysItsDownloadFailed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String url = System.getProperty("fenix.api.base") + "themes/gone/1.THEME";
        ThemeDetailActivity detail = openDetail(app, "{\"id\":\"gone\",\"name\":\"Gone\",\"versionCode\":1,\"size\":1024,\"url\":\""
                + url + "\",\"icon\":\"" + url + "\",\"thumbs\":[\"" + url + "\"]}", "Gone");

        detail.findViewById(R.id.theme_button).performClick();
        String failed = app.getString(R.string.fenix_theme_download_failed_toast);
        for (int i = 0; i < 100 && (ShadowToast.getLatestToast() == null || !failed.equals(toast())); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(failed, toast());
        assertFalse(new File(ThemeStorage.getThemeDir(app), "gone/1.THEME").exists());
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.fenix_toast_msg)).getText().toString();
    }

    @Test
    public void deletesADownloadedTheme() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (ContentServerStub server = new ContentServerStub()) {
            String url = server.putTheme("green", 2, "{\"package\":\"com.fenix.theme.green\"}");
            String theme = "{\"id\":\"green\",\"name\":\"Green\",\"versionCode\":2,\"size\":1024,\"url\":\"" + url
                    + "\",\"icon\":\"" + url + "\",\"thumbs\":[\"" + url + "\"]}";
            // downloaded earlier
            File dir = new File(ThemeStorage.getThemeDir(app), "green");
            dir.mkdirs();
            try (FileWriter out = new FileWriter(new File(dir, "2.THEME"))) {
                out.write(theme);
            }
            ThemeDetailActivity detail = openDetail(app, theme, "Green");
            TextView button = detail.findViewById(R.id.theme_button);
            assertEquals(app.getString(R.string.fenix_common_apply), button.getText().toString());

            detail.findViewById(R.id.fenix_fun).performClick();
            CameraWindowTest.findInWindows(app, FenixDialog.class).findViewById(R.id.pos_btn).performClick();
            String download = app.getString(R.string.fenix_common_download);
            // the files go on a worker; the screen hears of it after
            for (int i = 0; i < 100 && (dir.exists() || !download.equals(button.getText().toString())); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dir.exists());
            assertEquals(download, button.getText().toString());
            assertEquals(View.GONE, detail.findViewById(R.id.fenix_fun).getVisibility());
        }
    }
}
