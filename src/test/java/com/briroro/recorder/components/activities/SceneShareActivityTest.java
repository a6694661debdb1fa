package com.briroro.recorder.components.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import com.briroro.recorder.AppSettings;
import com.briroro.recorder.SceneShareManager;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The invitation to share the app, shown once after the third recording: an installed app's icon
 * sends the invitation text straight to that app and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneShareActivityTest {

    @After
    public void tearDown() {
        AppSettings.getInstance(RuntimeEnvironment.getApplication()).setRecordCount(0);
    }

    @Test
    public void thirdRecordingInvitesOnceAndTheIconSendsTheInvitation() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
        AppSettings.getInstance(app).setRecordCount(0);
        for (int recording = 1; recording <= 4; recording++) {
            SceneShareManager.showSceneShareGuide(app);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(SceneShareActivity.class.getName(), guide.getComponent().getClassName());
        assertNull("the invitation shows once", shadowOf(app).getNextStartedActivity());

        SceneShareActivity scene = Robolectric.buildActivity(SceneShareActivity.class, guide).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View facebookIcon = dialog.findViewById(R.id.fenix_scene_share_first);
        assertEquals(View.VISIBLE, facebookIcon.getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.fenix_scene_share_second).getVisibility());
        facebookIcon.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.facebook.katana", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).startsWith("I make screen videos with "));
        assertTrue(scene.isFinishing());
    }
}
