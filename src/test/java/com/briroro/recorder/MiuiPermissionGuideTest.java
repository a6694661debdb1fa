package com.briroro.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The MIUI overlay-permission guide opens the first permission screen the device has: MIUI's
 * private editor, else the default flow's app-details page, else none.
 */
@RunWith(RobolectricTestRunner.class)
public class MiuiPermissionGuideTest {
    private Application app;
    private final MiuiPermissionGuide guide = new MiuiPermissionGuide("miui");

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
    }

    private void installScreen(String action, String scheme) throws Exception {
        ComponentName screen = new ComponentName("screen.pkg", "screen.pkg." + action);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) {
            filter.addDataScheme(scheme);
        }
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(screen);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(screen, filter);
    }

    @Test
    public void opensMiuiEditorForThisPackage() throws Exception {
        installScreen("miui.intent.action.APP_PERM_EDITOR", null);

        assertTrue(guide.openPermissionEditor(app));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("miui.intent.action.APP_PERM_EDITOR", started.getAction());
        assertEquals(app.getPackageName(), started.getStringExtra("extra_pkgname"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void fallsBackToAppDetailsAndFailsWithoutAnyScreen() throws Exception {
        assertFalse(guide.openPermissionEditor(app));
        assertNull(shadowOf(app).getNextStartedActivity());

        installScreen(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package");

        assertTrue(guide.openPermissionEditor(app));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:" + app.getPackageName(), started.getDataString());
    }
}
