package com.briroro.recorder.components.receivers;

import android.app.Application;
import android.content.Intent;

import com.briroro.recorder.AppSettings;
import com.briroro.recorder.FunctionSwitchParser;
import com.briroro.recorder.LiveSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Install referrer and remote switches: the Play referrer broadcast is stored once; the function
 * switch pipe sets the YouTube and Twitch flags.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest {

    @Test
    public void referrerIsStoredOnlyOnce() {
        Application app = RuntimeEnvironment.getApplication();
        InstallReferrerReceiver receiver = new InstallReferrerReceiver();
        receiver.onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=first"));
        assertTrue(AppSettings.getInstance(app).isReferrerSaved());
        assertEquals("utm_source=first", AppSettings.getInstance(app).getReferrer());

        receiver.onReceive(app, new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=second"));
        assertEquals("utm_source=first", AppSettings.getInstance(app).getReferrer());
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
