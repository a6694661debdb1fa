package com.briroro.recorder;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.briroro.recorder.components.activities.PermissionPromptActivity;
import com.briroro.recorder.device.DeviceEgl;
import com.briroro.recorder.device.DeviceMediaCodec;
import com.briroro.recorder.device.DeviceMediaProjection;
import com.briroro.recorder.device.DeviceMicrophone;
import com.briroro.recorder.device.DeviceScreenCapture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMediaCodec.class, DeviceMediaProjection.class, DeviceEgl.class, DeviceEgl.Presentation.class})
public class RecordManagerTest {

    private String stoppedPath;
    private Exception stopError;
    private int starts;

    private final RecordCallback listener = new RecordCallback() {
        public void onRecordStart() {
            starts++;
        }

        public void onRecordStop(int reason, String path, long duration, Exception error) {
            stoppedPath = path;
            stopError = error;
        }

        public void onRecordPause() {
        }

        public void onRecordResume() {
        }

        public void onRecordCancel() {
        }
    };

    @After
    public void tearDown() {
        DeviceMicrophone.clear();
    }

    private static void idle(long ms) throws InterruptedException {
        ScreenEncoderTest.passTime(ms);
    }

    /** Grants screen capture once, as a user does on the system's consent dialog. */
    static void grantCapture(Application app) {
        ScreenRecordPermissionManager.request(app, null);
        consentToCapture(app);
    }

    /** Answers the screen-capture consent that the start asks for, as the system dialog would. */
    private static void consentToCapture(Application app) {
        AppSettings.getInstance(app).setPermissionPromptShown();
        Intent prompt = shadowOf(app).getNextStartedActivity();
        while (prompt != null && !PermissionPromptActivity.class.getName().equals(prompt.getComponent().getClassName())) {
            prompt = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull("the start asks for screen-capture consent", prompt);
        ActivityController<PermissionPromptActivity> controller = Robolectric.buildActivity(PermissionPromptActivity.class, prompt).setup();
        shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).getNextStartedActivityForResult().intent,
                DeviceScreenCapture.resultCode(), DeviceScreenCapture.consentData());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void startRecordAsksConsentThenRecordsAnMp4ThatStopHandsBack() throws Exception {
        DeviceMicrophone.install();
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
        assertEquals(1, starts);
        assertTrue(manager.isRecording());
        String path = manager.getOutputPath();

        manager.stopRecord();
        idle(1500);
        assertNull(stopError);
        assertEquals(path, stoppedPath);
        assertTrue(new File(path).length() > 0);
    }
}
