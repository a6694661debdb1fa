package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Asking for notifications: the guide's confirm opens the system page; coming back with them on reports granted. */
@RunWith(RobolectricTestRunner.class)
public class RequestNotificationPermissionActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> outcomes = new ArrayList<>();
    private final RequestNotificationPermissionActivity.ResultCallback callback = new RequestNotificationPermissionActivity.ResultCallback() {
        public void onGranted() {
            outcomes.add("granted");
        }

        public void onDenied() {
            outcomes.add("denied");
        }

        public void onSkipped() {
            outcomes.add("skipped");
        }

        public void onNotNeeded() {
            outcomes.add("not needed");
        }
    };

    private RequestNotificationPermissionActivity open(String type) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RequestNotificationPermissionActivity.startWithType(host, type, callback);
        Intent start = shadowOf(host).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(RequestNotificationPermissionActivity.class, start).setup().get();
    }

    @Test
    public void confirmOpensTheSystemPageAndNotificationsTurnedOnThereAreGranted() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).setNotificationsEnabled(false);
        RequestNotificationPermissionActivity request = open(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.pos_btn).performClick();

        ShadowActivity.IntentForResult page = shadowOf(request).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, page.intent.getAction());
        Thread.sleep(350); // a return within 0.3 s is taken for a page that showed nothing
        shadowOf(nm).setNotificationsEnabled(true);
        shadowOf(request).receiveResult(page.intent, Activity.RESULT_CANCELED, null);

        assertEquals("[granted]", outcomes.toString());
        assertTrue(request.isFinishing());
    }

    @Test
    public void settingsEntryWithNotificationsAlreadyOnReportsNotNeeded() {
        RequestNotificationPermissionActivity request = open("function");
        assertEquals("[not needed]", outcomes.toString());
        assertTrue(request.isFinishing());
    }
}
