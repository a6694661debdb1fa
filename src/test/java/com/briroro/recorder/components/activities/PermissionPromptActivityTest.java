package com.briroro.recorder.components.activities;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.briroro.recorder.AppSettings;
import com.briroro.recorder.ScreenRecordPermissionManager;
import com.briroro.recorder.device.DeviceScreenCapture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A recorder asking for capture opens the prompt; the accepted consent goes back by the
 * SCREEN_RECORD_PERMISSION broadcast and becomes the recorder's projection.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionPromptActivityTest {

    @Test
    public void acceptedConsentReachesTheWaitingRecorderAsAProjection() {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings.getInstance(app).setPermissionPromptShown();
        ScreenRecordPermissionManager.ProjectionHolder[] got = new ScreenRecordPermissionManager.ProjectionHolder[1];
        ScreenRecordPermissionManager.request(app, holder -> got[0] = holder);

        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionPromptActivity.class.getName(), prompt.getComponent().getClassName());
        PermissionPromptActivity activity = Robolectric.buildActivity(PermissionPromptActivity.class, prompt).setup().get();
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, consent.requestCode);
        shadowOf(activity).receiveResult(consent.intent, DeviceScreenCapture.resultCode(), DeviceScreenCapture.consentData());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertNotNull(got[0]);
        assertNotNull(got[0].projection);
        assertTrue(ScreenRecordPermissionManager.isProjecting());
        ScreenRecordPermissionManager.stopProjection();
    }
}
