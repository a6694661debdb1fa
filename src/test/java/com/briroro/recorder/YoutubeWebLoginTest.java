package com.briroro.recorder;

import android.app.Application;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.briroro.recorder.components.activities.BdussLoginActivity;
import com.briroro.recorder.components.activities.RequestYouTubeLoginTypeActivity;
import com.briroro.recorder.components.activities.YouTubeWebLoginActivity;
import com.briroro.recorder.components.activities.YoutubeCreateLiveActivity;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * YouTube sign-in on the web: picking YouTube asks the maker's backend (its stand-in) for the login
 * type, opens Google's page, and the code on its redirect is exchanged for the app's session.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeWebLoginTest {

    @After
    public void tearDown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Field strategy = YouTubeLoginManager.class.getDeclaredField("strategy");
        strategy.setAccessible(true);
        strategy.set(YouTubeLoginManager.getInstance(app), null);
        LoginSessionManager.getInstance().clearSession();
        LiveToolsSettings.getInstance(app).clear();
        PlatformManager.releasePlatform(app);
        System.clearProperty("fenix.api.base");
    }

    @Test
    public void codeOnTheRedirectSignsIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (LiveBackendStub backend = new LiveBackendStub()) {
            System.setProperty("fenix.api.base", backend.baseUrl());
            // the channel is known from an earlier visit; the session is not
            ChannelAuthHelper.ChannelInfo channel = new ChannelAuthHelper.ChannelInfo();
            channel.setChannelId("channel-1");
            LoginSessionManager.getInstance().saveYouTubeToken(channel);
            new LivePlatformDialog(app).onPlatformSelected(PlatformManager.PlatformType.YOUTUBE);
            Robolectric.buildActivity(RequestYouTubeLoginTypeActivity.class,
                    TwitchGoLiveTest.started(app, RequestYouTubeLoginTypeActivity.class)).setup();

            YouTubeWebLoginActivity login = Robolectric.buildActivity(YouTubeWebLoginActivity.class,
                    TwitchGoLiveTest.started(app, YouTubeWebLoginActivity.class)).setup().get();
            WebView web = (WebView) ((ViewGroup) login.findViewById(R.id.fenix_webview_layout)).getChildAt(0);
            // Google's page redirects to the backend's redirect URI with the code in the query
            shadowOf(web).getWebViewClient().onPageStarted(web, "http://localhost/?code=" + backend.googleCode, null);
            assertTrue(login.isFinishing());

            Robolectric.buildActivity(BdussLoginActivity.class, TwitchGoLiveTest.started(app, BdussLoginActivity.class)).setup();
            assertNotNull(TwitchGoLiveTest.started(app, YoutubeCreateLiveActivity.class));
            assertEquals(backend.bduss, LiveToolsSettings.getInstance(app).getSsudb());
            assertEquals(backend.accessToken, LoginSessionManager.getInstance().getRefreshToken());
            assertTrue(YouTubeLoginManager.getInstance(app).isReadyToUse());
        }
    }
}
