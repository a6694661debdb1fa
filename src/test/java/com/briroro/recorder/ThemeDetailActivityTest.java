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

    @Test
    public void deletesADownloadedTheme() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (ContentServerStub server = new ContentServerStub()) {
            String url = server.putTheme("green", 2, "{\"package\":\"com.fenix.theme.green\"}");
            String theme = "{\"id\":\"green\",\"name\":\"Green\",\"versionCode\":2,\"size\":1024,\"url\":\"" + url
                    + "\",\"icon\":\"" + url + "\",\"thumbs\":[\"" + url + "\"]}";
            // in place of the theme list that the start fetched from the content stand-in
            // after the start's fetches, which the SDK stand-in runs one at a time in order
            java.util.concurrent.CountDownLatch fetched = new java.util.concurrent.CountDownLatch(1);
            GdprReporter.registerPipe("", (id, value) -> fetched.countDown());
            assertTrue(fetched.await(20, java.util.concurrent.TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idle();
            PipeConfig.PipeStore.getInstance(app).putString("", "[" + theme + "]");
            // downloaded earlier
            File dir = new File(ThemeStorage.getThemeDir(app), "green");
            dir.mkdirs();
            try (FileWriter out = new FileWriter(new File(dir, "2.THEME"))) {
                out.write(theme);
            }

            ThemeListActivity list = Robolectric.buildActivity(ThemeListActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            // the grid shows the built-in theme and Green; tapping Green's icon opens its detail screen
            RecyclerView grid = list.findViewById(R.id.theme_list);
            assertEquals(2, grid.getAdapter().getItemCount());
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1080, 1920);
            View green = grid.findViewHolderForAdapterPosition(1).itemView;
            assertEquals("Green", ((TextView) green.findViewById(R.id.theme_name)).getText().toString());
            green.findViewById(R.id.theme_icon).performClick();
            ThemeDetailActivity detail = Robolectric.buildActivity(ThemeDetailActivity.class,
                    shadowOf(list).getNextStartedActivity()).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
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
