package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;

import com.briroro.recorder.AppSettings;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * First run: the start's What's New step (as SplashActivity's launch flow runs it) shows What's New
 * after an upgrade, a saved version code below the installed one, and its button closes it; a start
 * of the same version goes on without it.
 */
@RunWith(RobolectricTestRunner.class)
public class WhatIsNewActivityTest {
    private Application app;
    private Activity splash;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the user has granted every permission the app asks for
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        shadowOf(app).grantPermissions(info.requestedPermissions);
        splash = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void shownAfterAnUpgrade() {
        AppSettings.getInstance(app).setLaunchVersionCode(0);
        assertTrue(WhatIsNewActivity.shouldShowWhatIsNew(splash));
        WhatIsNewActivity.launchForResult(splash, 2346);
        ShadowActivity.IntentForResult next = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(WhatIsNewActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(2346, next.requestCode);
        assertFalse(AppSettings.getInstance(app).isWhatIsNewEnabled());

        WhatIsNewActivity page = Robolectric.buildActivity(WhatIsNewActivity.class, next.intent).setup().get();
        page.findViewById(R.id.fenix_what_go_it_btn).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void notShownWithoutAnUpgrade() {
        AppSettings.getInstance(app).setNeedShowWhatIsNew(false);
        AppSettings.getInstance(app).setLaunchVersionCode(1);
        // the app starts again (its start resets its own last version code, not the one stored at launch)
        app.onCreate();
        assertFalse(WhatIsNewActivity.shouldShowWhatIsNew(splash));
    }
}
