package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The overlay guide: OK opens the system's overlay-permission page and reports the grant; cancel
 * finishes and reports a denial.
 */
@RunWith(RobolectricTestRunner.class)
public class WindowPermissionAppLaunchGuideActivityTest {
    private final List<String> events = new ArrayList<>();

    private final WindowPermissionActivity.PermissionCallback callback = new WindowPermissionActivity.PermissionCallback() {
        public void onRequestStart() { events.add("start"); }
        public void onRequestGrant() { events.add("grant"); }
        public void onRequestDenied() { events.add("denied"); }
        public void onRequestEnd() { events.add("end"); }
        public void onRequestError() { events.add("error"); }
    };

    private Activity openGuide(Application app) {
        WindowPermissionAppLaunchGuideActivity.launch(app, "start", callback);
        return Robolectric.buildActivity(WindowPermissionAppLaunchGuideActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void okOpensTheOverlayPageAndCancelReportsADenial() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowSettings.setCanDrawOverlays(false);
        Activity guide = openGuide(app);
        guide.findViewById(R.id.fenix_ok_btn).performClick();

        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(WindowPermissionActivity.class.getName(), request.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(WindowPermissionActivity.class, request).setup().get();
        ShadowActivity.IntentForResult overlay = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.getAction());
        assertEquals("package:" + app.getPackageName(), overlay.intent.getDataString());

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(page).receiveResult(overlay.intent, Activity.RESULT_OK, null);
        assertTrue(page.isFinishing());
        assertTrue(guide.isFinishing());
        assertEquals("[start, grant]", events.toString());

        events.clear();
        guide = openGuide(app);
        guide.findViewById(R.id.fenix_cancel_btn).performClick();
        assertTrue(guide.isFinishing());
        assertEquals("[denied]", events.toString());
    }
}
