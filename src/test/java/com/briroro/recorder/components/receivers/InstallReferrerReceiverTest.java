package com.briroro.recorder.components.receivers;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.briroro.recorder.AppSettings;
import com.briroro.recorder.ContentServerStub;
import com.briroro.recorder.FunctionSwitchParser;
import com.briroro.recorder.LiveSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Install referrer and remote switches: the Play referrer broadcast is stored and reported once; the function
 * switch pipe sets the YouTube and Twitch flags.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest {

    @Test
    public void referrerIsStoredOnlyOnceAndReported() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        try (ContentServerStub reports = new ContentServerStub() {
            @Override
            protected Object[] handle(Call call) {
                events.add(new String(call.body, StandardCharsets.UTF_8));
                return reply(200, null);
            }
        }) {
            System.setProperty("fenix.report.base", reports.baseUrl().replaceAll("/$", ""));
            app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=first"));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(AppSettings.getInstance(app).isReferrerSaved());
            assertEquals("utm_source=first", AppSettings.getInstance(app).getReferrer());

            app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=second"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("utm_source=first", AppSettings.getInstance(app).getReferrer());
            List<String> referrers = new ArrayList<>();
            for (int i = 0; i < 300 && referrers.isEmpty(); i++) {
                Thread.sleep(10);
                synchronized (events) {
                    for (String e : events) {
                        if (e.contains("install_referrer")) {
                            referrers.add(e);
                        }
                    }
                }
            }
            assertEquals(1, referrers.size());
            assertTrue(referrers.get(0), referrers.get(0).contains("utm_source=first"));
        } finally {
            System.clearProperty("fenix.report.base");
        }
    }

    @Test
    public void functionSwitchPipeSetsPlatformFlags() {
        Application app = RuntimeEnvironment.getApplication();
        FunctionSwitchParser.parseFunctionSwitch(
                "{\"youtube\":{\"enable\":true},\"twitch\":{\"enable\":false},\"chatMinInterval\":7}");
        assertTrue(AppSettings.getInstance(app).isYoutubeEnabled());
        assertFalse(AppSettings.getInstance(app).isTwitchEnabled());
        assertEquals(7, LiveSettings.getInstance(app).getLiveCheckInterval());

        // Malformed data changes nothing.
        FunctionSwitchParser.parseFunctionSwitch("{not json");
        assertTrue(AppSettings.getInstance(app).isYoutubeEnabled());
    }
}
