package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.briroro.recorder.AppSettings;
import com.briroro.recorder.ConsentPreferences;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * First run: a start after an upgrade (a saved version code below the installed one) shows What's
 * New before the rest of the start; a start of the same version goes on without it.
 */
@RunWith(RobolectricTestRunner.class)
public class WhatIsNewActivityTest {
    private Application app;
    private boolean consent;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        consent = ConsentPreferences.getUapConsent(app);
        ConsentPreferences.setUapConsent(app, true);
        AppSettings.getInstance(app).setFirstLaunchDone();
        AppSettings.getInstance(app).setFloatWindowPermissionGuideAllowed(false);
        // the user has granted every permission the app asks for
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        shadowOf(app).grantPermissions(info.requestedPermissions);
        info.requestedPermissionsFlags = new int[info.requestedPermissions.length];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
    }

    @After
    public void tearDown() {
        ConsentPreferences.setUapConsent(app, consent);
    }

    @Test
    public void shownAfterAnUpgrade() throws Exception {
        AppSettings.getInstance(app).setLaunchVersionCode(0);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = HomeActivityTest.nextScreen(app);
        assertEquals(WhatIsNewActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(AppSettings.getInstance(app).isWhatIsNewEnabled());

        WhatIsNewActivity page = Robolectric.buildActivity(WhatIsNewActivity.class, next).setup().get();
        page.findViewById(R.id.fenix_what_go_it_btn).performClick();
        assertTrue(page.isFinishing());
        // its result resumes the start, which goes on to the next screen
        shadowOf(splash).receiveResult(next, Activity.RESULT_CANCELED, null);
        Intent after = HomeActivityTest.nextScreen(app);
        assertNotEquals(WhatIsNewActivity.class.getName(), after.getComponent().getClassName());
    }

    @Test
    public void notShownWithoutAnUpgrade() throws Exception {
        AppSettings.getInstance(app).setLaunchVersionCode(1);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = HomeActivityTest.nextScreen(app);
        assertNotEquals(WhatIsNewActivity.class.getName(), next.getComponent().getClassName());
    }
}
