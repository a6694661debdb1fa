package com.briroro.recorder.components.activities;

import android.content.Intent;
import android.webkit.WebView;

import com.briroro.recorder.CameraWindowTest;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** About: the privacy-policy and user-agreement rows open their local pages in the web screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void rowsOpenLocalPages() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        about.findViewById(R.id.about_privacy).performClick();
        Intent privacy = shadowOf(about).getNextStartedActivity();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, privacy).setup().get();
        WebView web = CameraWindowTest.find(page.getWindow().getDecorView(), WebView.class);
        assertNotNull(web);
        assertEquals("file:///android_asset/privacy-policy.html", shadowOf(web).getLastLoadedUrl());

        about.findViewById(R.id.about_user_agreement).performClick();
        assertEquals("file:///android_asset/user-agreement.html",
                shadowOf(about).getNextStartedActivity().getStringExtra("url"));
    }
}
