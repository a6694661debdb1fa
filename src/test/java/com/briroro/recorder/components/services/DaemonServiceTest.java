package com.briroro.recorder.components.services;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.briroro.recorder.NotificationGuide;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The daemon holds the app's notification in the foreground from its launch until the app quits. */
@RunWith(RobolectricTestRunner.class)
public class DaemonServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        NotificationGuide.quitApp(app);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void launchedNotificationIsHeldInTheForegroundUntilTheAppQuits() {
        DaemonService service = Robolectric.buildService(DaemonService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DaemonService.class),
                service.onBind(new Intent(app, DaemonService.class)));

        NotificationGuide.launchNotification(app);
        ShadowLooper.idleMainLooper();
        assertEquals(201, shadowOf(service).getLastForegroundNotificationId());

        DaemonService.stopDaemonService(app);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
