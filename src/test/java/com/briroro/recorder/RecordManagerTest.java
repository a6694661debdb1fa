package com.briroro.recorder;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.os.Looper;
import android.view.View;

import com.briroro.recorder.components.activities.HomeActivity;
import android.content.pm.PackageManager;
import android.media.MediaExtractor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import android.provider.MediaStore;

import com.briroro.recorder.components.activities.DialogActivity;
import com.briroro.recorder.components.activities.PermissionActivity;
import com.briroro.recorder.components.activities.PermissionPromptActivity;
import com.briroro.recorder.components.receivers.FenixReceiver;
import com.briroro.recorder.device.DeviceEgl;
import com.briroro.recorder.device.DeviceMediaCodec;
import com.briroro.recorder.device.DeviceMediaProjection;
import com.briroro.recorder.device.DeviceScreenCapture;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
     * was made for: each test gets its own, as a new process would, and the app's start shows the
     * notification, which binds to it.
     */
    @Before
    public void newManager() throws Exception {
        quit();
        NotificationGuide.launchNotification(RuntimeEnvironment.getApplication());
    }

    /** The app quits, as its notification's close does, and the manager goes with the process. */
    @After
    public void quit() throws Exception {
        java.lang.reflect.Field instance = RecordManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        RecordManager old = (RecordManager) instance.get(null);
        if (old != null) {
            old.discardRecord();
            idle(500);
            instance.set(null, null);
        }
        NotificationGuide.quitApp(RuntimeEnvironment.getApplication());
        instance.set(null, null);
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

    /** Mounted storage with free space and the permissions allowed, as on a phone. */
    private static Application readyDevice() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        return app;
    }

    /** Starts a recording from RecordManager, as the record controls do, and answers the consent. */
    private RecordManager startRecording() throws Exception {
        Application app = readyDevice();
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

    /** Home's record button: a tap asks consent and records, a second tap stops and saves the MP4. */
    @Test
    public void homeRecordButtonAsksConsentThenRecordsAnMp4ThatASecondTapSaves() throws Exception {
        Application app = readyDevice();
        HomeActivity.start(app, "localVideos"); // as the start's last step opens Home
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        RecordManager.getInstance(app).addListener(listener);
        View button = home.findViewById(R.id.fenix_home_recorder_button);
        assertTrue(button.isShown() && button.isClickable());
        button.performClick();
        idle(300);
        consentToCapture(app);
        idle(1500);
        RecordManager manager = RecordManager.getInstance(app);
        assertEquals(1, starts);
        assertTrue(manager.isRecording());
        assertEquals(View.VISIBLE, home.findViewById(R.id.fenix_home_recorder_button_recording).getVisibility());
        String path = manager.getOutputPath();

        button.performClick();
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
        ShadowStatFs.registerStats(StoragePaths.videoDir.getPath(), 100_000, 1_000, 1_000);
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

    /** At the most sensitive setting, a phone held still in landscape (gravity along -x) is no shake. */
    @Test
    public void aPhoneHeldStillInLandscapeKeepsRecording() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        AppSettings.getInstance(app).setShakeEnabled(true);
        AppSettings.getInstance(app).setShakeSensitivity(1f);

        RecordManager manager = startRecording();
        idle(1000);
        for (int i = 0; i < 3; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{-9.8f, 0.2f, 0.3f}).build());
        }
        idle(1000);
        assertTrue(manager.isRecording());
    }

    /** At the most sensitive setting, a phone turned slowly from portrait to landscape is no shake. */
    @Test
    public void aPhoneTurnedSlowlyKeepsRecording() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        AppSettings.getInstance(app).setShakeEnabled(true);
        AppSettings.getInstance(app).setShakeSensitivity(1f);

        RecordManager manager = startRecording();
        idle(1000);
        // gravity moves from y to x, a little at each reading
        for (int i = 0; i <= 10; i++) {
            double angle = Math.PI / 2 * i / 10;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{(float) (9.8 * Math.sin(angle)), (float) (9.8 * Math.cos(angle)), 0f}).build());
        }
        idle(1000);
        assertTrue(manager.isRecording());
    }

    /** Watches the GL calls (the device's GL draws nothing): the picture each texture holds, and what each frame draws. */
    @Implements(GLES20.class)
    public static class GlWatch extends ShadowGLES20 {
        static final Map<Integer, Bitmap> TEXTURES = Collections.synchronizedMap(new HashMap<>());
        static final List<Bitmap> DRAWN = Collections.synchronizedList(new ArrayList<>());
        static volatile int bound;
        static volatile int frames;

        @Implementation
        protected static void glBindTexture(int target, int texture) {
            bound = texture;
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            DRAWN.add(TEXTURES.get(bound));
        }

        @Implementation
        protected static void glClear(int mask) {
            frames++;
        }
    }

    @Implements(GLUtils.class)
    public static class GlUpload {
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            GlWatch.TEXTURES.put(GlWatch.bound, bitmap);
        }
    }

    /** The brand watermark and a text and a picture watermark set in settings are drawn over every recorded frame. */
    @Test
    @Config(shadows = {GlWatch.class, GlUpload.class})
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void watermarksSetInSettingsAreDrawnOverEachFrame() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File picture = new File(app.getFilesDir(), "mark.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(new int[40 * 20], 40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TextItemInfo text = new TextItemInfo();
        text.text = "My channel";
        text.textSize = 24;
        text.textColor = Color.WHITE;
        text.portraitCenterX = 0.3f;
        text.portraitCenterY = 0.1f;
        text.widthRatio = 0.3f;
        DeleteConfirmEvent image = new DeleteConfirmEvent();
        image.path = picture.getPath();
        image.portraitCenterX = 0.7f;
        image.portraitCenterY = 0.9f;
        image.widthRatio = 0.2f;
        WatermarkPreferences.getInstance(app).setRightWatermarkEnabled(true);
        WatermarkPreferences.getInstance(app).setRightWatermarkItems(Arrays.asList(text, image));
        GlWatch.DRAWN.clear();
        GlWatch.frames = 0;

        RecordManager manager = startRecording();
        manager.stopRecord();
        idle(1500);
        WatermarkPreferences.getInstance(app).setRightWatermarkEnabled(false);
        assertNull(stopError);

        Map<Bitmap, Integer> draws = new HashMap<>();
        for (Bitmap drawn : new ArrayList<>(GlWatch.DRAWN)) {
            if (drawn != null) {
                draws.merge(drawn, 1, Integer::sum);
            }
        }
        assertTrue("frames were drawn", GlWatch.frames > 5);
        assertEquals("the brand, text and picture watermarks", 3, draws.size());
        boolean pictureDrawn = false;
        for (Map.Entry<Bitmap, Integer> mark : draws.entrySet()) {
            assertEquals(GlWatch.frames, (int) mark.getValue());
            pictureDrawn |= mark.getKey().getWidth() == 40 && mark.getKey().getHeight() == 20;
        }
        assertTrue(pictureDrawn);
    }

    /** With the microphone denied, the notification's record asks once, then reminds; the recording goes on without sound. */
    @Test
    public void deniedMicrophoneRecordsAnMp4WithoutAudio() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        RecordManager manager = RecordManager.getInstance(app);
        NotificationGuide.launchApp(app, false); // as Home does on its start
        tapNotificationButton("START_RECORD"); // one record start asks once
        Intent next;
        int asked = 0;
        while (!DialogActivity.class.getName().equals((next = shadowOf(app).getNextStartedActivity()).getComponent() == null
                ? null : next.getComponent().getClassName())) {
            if (PermissionActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
                asked++;
                Activity ask = Robolectric.buildActivity(PermissionActivity.class, next).setup().get();
                ask.onRequestPermissionsResult(shadowOf(ask).getLastRequestedPermission().requestCode,
                        new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
                idle(500);
            }
        }
        Intent reminder = next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            asked += PermissionActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName()) ? 1 : 0;
        }
        assertEquals(1, asked);
        Robolectric.buildActivity(DialogActivity.class, reminder).setup();
        idle(300);
        ShadowDialog.getLatestDialog().cancel();
        idle(300);
        consentToCapture(app);
        idle(1500);
        assertTrue(manager.isRecording());
        String path = manager.getOutputPath();
        manager.stopRecord();
        idle(1500);

        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        assertEquals(1, extractor.getTrackCount());
        assertTrue(extractor.getTrackFormat(0).getString("mime").startsWith("video/"));
        // the clip reaches the device's media table, with the duration read from the file
        try (Cursor row = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Video.Media.DURATION}, MediaStore.Video.Media.DATA + "=?", new String[]{path}, null)) {
            assertTrue(row.moveToFirst());
            assertTrue(row.getLong(0) > 0);
        }
    }
}
