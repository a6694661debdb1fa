package com.briroro.recorder.components.activities;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briroro.recorder.AppSettings;
import com.briroro.recorder.ResolutionOptions;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home's settings tab: its list shows, a tap on a switch row stores its switch, a choice row stores
 * the picked value and shows it as the row's summary, and the shake row's summary follows the shake switch of its dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String summary(View row) {
        return ((TextView) row.findViewById(R.id.setting_item_summary)).getText().toString();
    }

    @Test
    public void settingsTabStoresChoicesAndShowsShakeState() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolutionOptions options = ResolutionOptions.getInstance(app);
        // shake starts off, whatever an earlier test left in the process's settings
        AppSettings.getInstance(app).setShakeEnabled(false);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle();
        // the user taps the fourth tab
        ViewGroup tabs = (ViewGroup) ((ViewGroup) home.findViewById(R.id.fenix_home_tab_bar)).getChildAt(0);
        tabs.getChildAt(3).performClick();
        idle();
        RecyclerView list = home.findViewById(R.id.recycleview);
        assertTrue(list.getHeight() > 0 && list.getChildCount() > 0);
        boolean audio = options.isAudioEnabled();
        try {
            SettingsActivityTest.row(list, home.getString(R.string.fenix_setting_record_audio)).performClick();
            assertEquals(!audio, options.isAudioEnabled());

            View row = SettingsActivityTest.row(list, home.getString(R.string.fenix_setting_resolution));
            row.performClick();
            idle();
            ShadowDialog.getLatestDialog().findViewById(2).performClick();
            idle();
            assertEquals(480, (int) options.getResolutionPair().second);
            row = SettingsActivityTest.row(list, home.getString(R.string.fenix_setting_resolution));
            assertEquals("480p", summary(row));
            // the summary stands right of the title, not over the icon
            assertTrue(row.findViewById(R.id.setting_item_summary).getLeft()
                    >= row.findViewById(R.id.setting_item_title).getRight());

            String shakeTitle = home.getString(R.string.fenix_setting_shake_to_stop);
            assertEquals(home.getString(R.string.fenix_watermark_disabled), summary(SettingsActivityTest.row(list, shakeTitle)));
            SettingsActivityTest.row(list, shakeTitle).performClick();
            idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.shake_switch).performClick();
            idle();
            assertTrue(AppSettings.getInstance(app).isShakeEnabled());
            assertEquals(home.getString(R.string.fenix_watermark_enabled), summary(SettingsActivityTest.row(list, shakeTitle)));
        } finally {
            // the app's settings outlive a test
            options.setAudioEnabled(audio);
            options.remove("resolution_width");
            options.remove("resolution_height");
            AppSettings.getInstance(app).setShakeEnabled(false);
        }
    }
}
