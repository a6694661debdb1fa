package com.briroro.recorder.components.receivers;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.content.Intent;
import android.os.Looper;

import com.briroro.recorder.AppSettings;
import com.briroro.recorder.ContentServerStub;
import com.briroro.recorder.GlobalNotifier;
import com.briroro.recorder.InstallReporter;
import com.briroro.recorder.NotificationCanceller;
import com.briroro.recorder.NotificationFactory;
import com.briroro.recorder.NotificationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FenixReceiverTest {

    /** A scene-guide notification's click comes here, goes on to its target_class and takes the notification down. */
    @Test
    public void notificationClickIsForwardedToItsTargetAndCancelsTheNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationInfo info = NotificationFactory.createSceneGuideNotification(app, "Record a game?", "game");
        NotificationCanceller.post(app, info);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());

        Intent click = shadowOf(info.notification.contentIntent).getSavedIntent();
        new FenixReceiver().onReceive(app, click);

        Intent forwarded = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(FenixReceiver.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("com.briroro.recorder.action.SCENE_GUIDE_CLICK", forwarded.getAction());
        assertEquals("scene_guide", forwarded.getStringExtra("from"));
        assertEquals(0, shadowOf(nm).size());
    }

    /** The 12-hour alarm the app sets at its start runs the half-day report. */
    @Test
    public void halfDayAlarmRunsTheReport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(am).getNextScheduledAlarm();
        assertEquals(12 * 3600 * 1000L, scheduled.interval);
        Intent alarm = shadowOf(scheduled.operation).getSavedIntent();
        assertEquals(FenixReceiver.class.getName(), alarm.getComponent().getClassName());
        assertEquals("action_half_day_task_trigger", alarm.getAction());
        AppSettings settings = AppSettings.getInstance(app);
        for (int i = 0; i < 200 && settings.getLastHalfDayReportTime() == 0; i++) {
            Thread.sleep(10); // the start's own report
        }
        settings.setLastHalfDayReportTime(0);

        new FenixReceiver().onReceive(app, alarm);
        for (int i = 0; i < 200 && settings.getLastHalfDayReportTime() == 0; i++) {
            Thread.sleep(10);
        }
        assertTrue(settings.getLastHalfDayReportTime() > 0);
    }

    /** The phone's boot, sent by the system to whoever declares it, reaches the receiver through the manifest. */
    @Test
    public void bootReachesTheReceiverThroughTheManifest() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        boolean heard = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FenixReceiver")) {
            heard |= item.msg.startsWith("Device boot completed");
        }
        assertTrue(heard);
    }

    /** A mounted or ejected card, announced by the system through the manifest, tells the app's screens that storage changed. */
    @Test
    public void mediaMountAndEjectAreAnnouncedInsideTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> heard = new java.util.ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, new IntentFilter("com.briroro.recorder.action.MEDIA_MOUNT_STATE_CHANGED"));

        // as a phone sends them, with the volume's file: address
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/emulated/0")));
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///storage/emulated/0")));
        new FenixReceiver().onReceive(app, new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, heard.size());
    }

    /** The phone's unlock, heard by the receiver the app registers at its start, puts the record notification up again. */
    @Test
    public void unlockRefreshesTheShownNotification() {
        Application app = RuntimeEnvironment.getApplication();
        GlobalNotifier.getInstance(app).refreshNotification();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(201);

        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(nm).getNotification(201));
    }

    /** A promoted app installed within two days of its banner's click is reported with that banner. */
    @Test
    public void packageAddedReportsThePromotedInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> events = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        try (ContentServerStub server = new ContentServerStub() {
            @Override
            protected Object[] handle(Call call) {
                events.add(new String(call.body, java.nio.charset.StandardCharsets.UTF_8));
                return reply(200, null);
            }
        }) {
            System.setProperty("fenix.report.base", server.baseUrl().replaceAll("/$", ""));
            InstallReporter.recordPlacement(app, "pic_banner", "com.promoted.app");
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.promoted.app")));
            shadowOf(Looper.getMainLooper()).idle();
            String install = null;
            for (int i = 0; i < 300 && install == null; i++) {
                Thread.sleep(10);
                synchronized (events) {
                    for (String e : events) {
                        install = e.contains("install_activation") ? e : install;
                    }
                }
            }
            System.clearProperty("fenix.report.base");
            assertTrue(String.valueOf(install), install != null && install.contains("\"source\":\"pic_banner\"") && install.contains("com.promoted.app"));
        }
    }
}
