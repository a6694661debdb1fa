package com.briroro.recorder.components.services;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.briroro.recorder.NotificationGuide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Showing the app's notification starts the job service, which keeps an hourly job scheduled. */
@RunWith(RobolectricTestRunner.class)
public class FenixJobServiceTest {

    @Test
    public void notificationStartsTheServiceThatSchedulesTheHourlyJob() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationGuide.launchNotification(app);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(FenixJobService.class.getName(), start.getComponent().getClassName());
        assertEquals("start_foreground", start.getAction());

        FenixJobService service = Robolectric.buildService(FenixJobService.class, start).create().startCommand(0, 1).get();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getPendingJob(1);
        assertEquals(FenixJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        assertEquals(3600000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        assertEquals(201, shadowOf(service).getLastForegroundNotificationId());

        // A stopped job is put back at once.
        scheduler.cancelAll();
        service.onStopJob(null);
        assertEquals(3600000L, scheduler.getPendingJob(1).getIntervalMillis());
    }
}
