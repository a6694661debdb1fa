package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.briroro.recorder.ConsentHelper;
import com.briroro.recorder.ConsentPreferences;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Privacy: the consent screen's policy link opens the policy page it names, a page without one
 * shows the shipped default text, and the back button closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyDetailActivityTest {

    @Test
    public void showsTheLinkedPolicyThenCloses() {
        Application app = RuntimeEnvironment.getApplication();
        boolean agreed = ConsentPreferences.getUapConsent(app);
        ConsentPreferences.setUapConsent(app, false);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ConsentHelper.newConsentBuilder(host)
                .setContentUrl("file:///android_asset/privacy-policy.html")
                .setLayout(R.layout.fenix_gdpr_activity_consent)
                .show(accepted -> { });
        ConsentPreferences.setUapConsent(app, agreed);
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        consent.findViewById(R.id.tv_terms).performClick();
        Intent started = shadowOf(consent).getNextStartedActivity();
        assertEquals(PrivacyDetailActivity.class.getName(), started.getComponent().getClassName());

        PrivacyDetailActivity page = Robolectric.buildActivity(PrivacyDetailActivity.class, started).setup().get();
        assertEquals("file:///android_asset/privacy-policy.html",
                shadowOf((WebView) page.findViewById(R.id.wv_content)).getLastLoadedUrl());
        page.findViewById(R.id.btn_privacy_back).performClick();
        assertTrue(page.isFinishing());

        PrivacyDetailActivity plain = Robolectric.buildActivity(PrivacyDetailActivity.class, new Intent()).setup().get();
        assertEquals("file:///android_asset/default_privacy_content.html",
                shadowOf((WebView) plain.findViewById(R.id.wv_content)).getLastLoadedUrl());
    }
}
