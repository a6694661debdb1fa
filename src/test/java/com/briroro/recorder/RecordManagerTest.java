package com.briroro.recorder;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.os.Looper;

import com.briroro.recorder.components.activities.PermissionPromptActivity;
import com.briroro.recorder.components.receivers.FenixReceiver;
import com.briroro.recorder.device.DeviceEgl;
import com.briroro.recorder.device.DeviceMediaCodec;
import com.briroro.recorder.device.DeviceMediaProjection;
import com.briroro.recorder.device.DeviceScreenCapture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMediaCodec.class, DeviceMediaProjection.class, DeviceEgl.class, DeviceEgl.Presentation.class})
public class RecordManagerTest {

    private String stoppedPath;
    private Exception stopError;
    private int starts;
    private int pauses;
    private int resumes;
    private int stopReason = -1;

    private final RecordCallback listener = new RecordCallback() {
        public void onRecordStart() {
            starts++;
        }

        public void onRecordStop(int reason, String path, long duration, Exception error) {
            stoppedPath = path;
            stopError = error;
            stopReason = reason;
        }

        public void onRecordPause() {
            pauses++;
        }

        public void onRecordResume() {
            resumes++;
        }

        public void onRecordCancel() {
        }
    };

    /**
     * The manager is process-wide and registers its battery receiver once, with the Application it
     * was made for: each test gets its own, as a new process would, and the notification binds to it.
     */
    @Before
    @After
    public void newManager() throws Exception {
        java.lang.reflect.Field instance = RecordManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        RecordManager old = (RecordManager) instance.get(null);
        if (old != null) {
            old.discardRecord();
            idle(500);
            instance.set(null, null);
        }
        GlobalNotifier.getInstance(RuntimeEnvironment.getApplication()).refreshNotification();
        forgetCapture();
    }

    /** Stops the projection and forgets the consent given, as the end of the process does. */
    static void forgetCapture() throws Exception {
        ScreenRecordPermissionManager.stopProjection();
        for (String name : new String[]{"resultCode", "resultData"}) {
            java.lang.reflect.Field field = ScreenRecordPermissionManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("resultCode") ? (Object) 0 : null);
        }
    }

    @After
    public void tearDown() {
        // The recordings go to shared storage: the files made here must not reach other tests.
        ScreenshotFloatManagerTest.deleteFiles(StoragePaths.videoDir.getPath());
    }

    private static void idle(long ms) throws InterruptedException {
        ScreenEncoderTest.passTime(ms);
    }

    /** Grants screen capture once, as a user does on the system's consent dialog. */
    static void grantCapture(Application app) {
        ScreenRecordPermissionManager.request(app, null);
        consentToCapture(app);
    }

    /**
     * Answers the screen-capture consent as the system dialog would. A grant given earlier in this
     * process is kept by ScreenRecordPermissionManager, and then no consent is asked.
     */
    static void consentToCapture(Application app) {
        AppSettings.getInstance(app).setPermissionPromptShown();
        Intent prompt = shadowOf(app).getNextStartedActivity();
        while (prompt != null && !PermissionPromptActivity.class.getName().equals(prompt.getComponent().getClassName())) {
            prompt = shadowOf(app).getNextStartedActivity();
        }
        if (prompt == null) {
            assertTrue("the start asks for screen-capture consent", ScreenRecordPermissionManager.isProjecting());
            return;
        }
        ActivityController<PermissionPromptActivity> controller = Robolectric.buildActivity(PermissionPromptActivity.class, prompt).setup();
        shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivityForResult().intent,
                DeviceScreenCapture.resultCode(), DeviceScreenCapture.consentData());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Starts a recording from RecordManager, as Home's record button does, and answers the consent. */
    private RecordManager startRecording() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(StoragePaths.videoDir.getPath(), 100_000, 60_000, 60_000);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        RecordManager manager = RecordManager.getInstance(app);
        manager.addListener(listener);
        manager.startRecord();
        idle(300);
        consentToCapture(app);
        idle(1500);
        return manager;
    }

    private static void tapNotificationButton(String action) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, FenixReceiver.class).setAction("com.briroro.recorder.notification." + action)
                .setPackage(app.getPackageName()));
        idle(800);
    }

    @Test
    public void startRecordAsksConsentThenRecordsAnMp4ThatStopHandsBack() throws Exception {
        RecordManager manager = startRecording();
        assertEquals(1, starts);
        assertTrue(manager.isRecording());
        String path = manager.getOutputPath();

        manager.stopRecord();
        idle(1500);
        assertNull(stopError);
        assertEquals(path, stoppedPath);
        assertTrue(new File(path).length() > 0);
    }

    @Test
    public void notificationButtonsPauseResumeAndStopTheRecording() throws Exception {
        RecordManager manager = startRecording();
        String path = manager.getOutputPath();

        tapNotificationButton("PAUSE_RECORD");
        assertEquals(1, pauses);
        tapNotificationButton("RESUME_RECORD");
        assertEquals(1, resumes);
        tapNotificationButton("STOP_RECORD");
        idle(1000);
        assertEquals(path, stoppedPath);
        assertTrue(new File(path).length() > 0);
    }

    @Test
    public void startWithoutFreeSpaceShowsTheNoSpaceDialogAndAsksNoConsent() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        RecordManager manager = RecordManager.getInstance(app);
        manager.startRecord();
        idle(300);
        assertEquals(1, manager.getState());
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            assertTrue(!PermissionPromptActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    /** Free space falling under 100 MiB while recording: the watchdog's next look stops the recording. */
    @Test
    public void lowFreeSpaceWhileRecordingStopsIt() throws Exception {
        RecordManager manager = startRecording();
        ShadowStatFs.registerStats(StoragePaths.videoDir.getPath(), 100_000, 1_000, 1_000);
        // The watchdog looks every 5 s: its sleep is cut short rather than waited out.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof RecordManager.Watchdog) {
                thread.interrupt();
            }
        }
        idle(1000);
        assertEquals(2, stopReason);
        assertTrue(new File(stoppedPath).length() > 0);
        assertTrue(!manager.isRecording());
    }

    private static void broadcast(Intent intent) throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle(800);
    }

    /** A ringing call pauses the recording; 1% battery, the screen going off and a shake each stop one. */
    @Test
    public void ringingCallPausesAndLowBatteryScreenOffAndShakeStopTheRecording() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        AppSettings.getInstance(app).setShakeEnabled(true);

        RecordManager manager = startRecording();
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        assertEquals(1, pauses);
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 1)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));
        idle(1000);
        assertEquals(7, stopReason);
        assertTrue(new File(stoppedPath).length() > 0);
        broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100));

        startRecording();
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle(1000);
        assertEquals(5, stopReason);

        startRecording();
        idle(1000); // a shake in the first second is taken for a slip and turns shaking off
        for (float x : new float[]{0f, 70f}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{x, 0f, 0f}).build());
        }
        idle(1000);
        assertEquals(8, stopReason);
        assertTrue(!manager.isRecording());
    }
}
