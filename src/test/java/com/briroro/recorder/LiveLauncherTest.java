package com.briroro.recorder;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.briroro.recorder.components.activities.LiveGuideActivity;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Picking a platform: the first live launch shows the live guide, whose Next turns its page; leaving it
 * opens the platform picker.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveLauncherTest {

    @Test
    public void guideFirstThenPlatformPicker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowSettings.setCanDrawOverlays(true);

        LiveLauncher.launch(app, "float");
        Intent guide = awaitStarted(app);
        assertEquals(LiveGuideActivity.class.getName(), guide.getComponent().getClassName());

        LiveGuideActivity activity = Robolectric.buildActivity(LiveGuideActivity.class, guide).setup().get();
        ViewPager pages = activity.findViewById(R.id.live_guide_view_paper);
        TextView next = pages.getChildAt(0).findViewById(R.id.live_guide_next);
        assertEquals(app.getString(R.string.fenix_live_guide_next), next.getText().toString());
        next.performClick();
        assertEquals(1, pages.getCurrentItem());
        activity.findViewById(R.id.live_guide_skip).performClick();
        LivePlatformDialog picker = null;
        for (int i = 0; i < 100 && picker == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            picker = CameraWindowTest.findInWindows(app, LivePlatformDialog.class);
        }
        assertNotNull(picker);
        assertFalse(AppSettings.getInstance(app).shouldShowLiveGuide());
    }

    private static Intent awaitStarted(Application app) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
        }
        throw new AssertionError("nothing started");
    }
}
