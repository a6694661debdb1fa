package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.briroro.recorder.ConsentHelper;
import com.briroro.recorder.ConsentPreferences;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * First run: the consent screen stores "uap" on agree; the user plan screen stores "uauep".
 */
@RunWith(RobolectricTestRunner.class)
public class ConsentActivityTest {

    @Before
    public void resetConsent() {
        // ConsentPreferences keeps its store across tests: start each one from a fresh install.
        ConsentPreferences.setUapConsent(RuntimeEnvironment.getApplication(), false);
        ConsentPreferences.setUauepConsent(RuntimeEnvironment.getApplication(), true);
    }

    @Test
    public void agreeStoresUapAndReportsAccepted() {
        Application app = RuntimeEnvironment.getApplication();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final Boolean[] result = new Boolean[1];
        ConsentHelper.newConsentBuilder(host)
                .setLayout(R.layout.fenix_gdpr_activity_consent)
                .show(accepted -> result[0] = accepted);

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(ConsentActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(ConsentPreferences.getUapConsent(app));

        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class, started).setup().get();
        consent.findViewById(R.id.btn_agree).performClick();

        assertTrue(ConsentPreferences.getUapConsent(app));
        assertEquals(Boolean.TRUE, result[0]);
        assertTrue(consent.isFinishing());

        // Once agreed, asking again answers at once without a screen.
        final Boolean[] again = new Boolean[1];
        ConsentHelper.newConsentBuilder(host).show(accepted -> again[0] = accepted);
        assertEquals(Boolean.TRUE, again[0]);
    }

    @Test
    public void backDeclinesConsent() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final Boolean[] result = new Boolean[1];
        ConsentHelper.newConsentBuilder(host).show(accepted -> result[0] = accepted);
        Intent started = shadowOf(host).getNextStartedActivity();
        Robolectric.buildActivity(ConsentActivity.class, started).setup().get().onBackPressed();
        assertEquals(Boolean.FALSE, result[0]);
        assertFalse(ConsentPreferences.getUapConsent(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void agreeAfterRotationStillReportsAccepted() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        final Boolean[] result = new Boolean[1];
        ConsentHelper.newConsentBuilder(host).show(accepted -> result[0] = accepted);
        Intent started = shadowOf(host).getNextStartedActivity();
        ActivityController<ConsentActivity> controller = Robolectric.buildActivity(ConsentActivity.class, started).setup();
        controller.recreate();
        controller.get().findViewById(R.id.btn_agree).performClick();
        assertEquals(Boolean.TRUE, result[0]);
    }

    @Test
    public void userPlanToggleIsSavedOnPause() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(ConsentPreferences.getUauepConsent(app));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        UserPlanActivity.start(host, R.layout.fenix_gdpr_activity_user_plan_custom);
        Intent started = shadowOf(host).getNextStartedActivity();
        ActivityController<UserPlanActivity> controller = Robolectric.buildActivity(UserPlanActivity.class, started).setup();
        controller.get().findViewById(R.id.iv_toggle).performClick();
        controller.pause();
        assertFalse(ConsentPreferences.getUauepConsent(app));
    }
}
