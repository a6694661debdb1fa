package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The failure screen shows why the permission is needed; confirming closes it and resumes the caller. */
@RunWith(RobolectricTestRunner.class)
public class RequestPermissionFailureActivityTest {

    @Test
    public void confirmingTheMessageFinishesAndRunsTheCallersNextStep() {
        Application app = RuntimeEnvironment.getApplication();
        int[] resumed = new int[1];
        RequestPermissionFailureActivity.start(app, 2, () -> resumed[0]++);
        Activity screen = Robolectric.buildActivity(RequestPermissionFailureActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();

        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.fenix_request_draw_overlay_permission_new_tip, app.getString(R.string.app_name)),
                ((android.widget.TextView) dialog.findViewById(R.id.emoji_message)).getText().toString());
        dialog.findViewById(R.id.pos_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        assertEquals(1, resumed[0]);
    }
}
