package com.briroro.recorder;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings screen's update check asks the maker's backend (a stand-in here) for the latest
 * version and compares it with the installed one (versionCode 1).
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateCheckerTest {

    @After
    public void clearBase() {
        System.clearProperty("fenix.api.base");
    }

    private static void checkAndWait(AppUpdateChecker checker) throws InterruptedException {
        final boolean[] done = new boolean[1];
        checker.checkUpdate(() -> done[0] = true);
        for (int i = 0; i < 500 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("update check never answered", done[0]);
    }

    @Test
    public void newerVersionOnServerIsOfferedButNotForced() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (ContentServerStub server = new ContentServerStub()) {
            System.setProperty("fenix.api.base", server.baseUrl());
            server.latestVersionCode = 5;
            server.minVersionCode = 1;
            AppUpdateChecker checker = AppUpdateChecker.getInstance(app);
            checkAndWait(checker);
            assertTrue(checker.checkVersion(app, 2));
            assertFalse(checker.checkVersion(app, 0));
            assertEquals("GET api/update/check", server.calls.get(0));

            // Below the minimum version the update is forced.
            server.minVersionCode = 3;
            checkAndWait(checker);
            assertTrue(checker.checkVersion(app, 0));
        }
    }
}
