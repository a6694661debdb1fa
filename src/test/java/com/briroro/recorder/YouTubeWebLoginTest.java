package com.briroro.recorder;

import android.app.Application;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.briroro.recorder.components.activities.BdussLoginActivity;
import com.briroro.recorder.components.activities.RequestYouTubeLoginTypeActivity;
import com.briroro.recorder.components.activities.YouTubeWebLoginActivity;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * YouTube sign-in on the web: the login type comes from the maker's backend, the Google page's
 * redirect hands over the code, and the code is exchanged there for the session (its stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class YouTubeWebLoginTest {

    @After
    public void tearDown() {
        Application app = RuntimeEnvironment.getApplication();
        LoginSessionManager.getInstance().clearSession();
        LiveToolsSettings.getInstance(app).setRefreshToken(null);
        LiveToolsSettings.getInstance(app).setChannelId(null);
        LiveToolsSettings.getInstance(app).setSsudb("");
        System.clearProperty("fenix.api.base");
    }

    @Test
    public void codeFromTheRedirectIsExchangedForTheSession() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (LiveBackendStub backend = new LiveBackendStub()) {
            System.setProperty("fenix.api.base", backend.baseUrl());
            String[] result = new String[1];
            YouTubeLoginManager.getInstance(app).loginWeb(new ResultCallback() {
                public void onSuccess() {
                    result[0] = "ok";
                }

                public void onError(int code, String message) {
                    result[0] = "error " + code + " " + message;
                }
            });
            Robolectric.buildActivity(RequestYouTubeLoginTypeActivity.class,
                    TwitchGoLiveTest.started(app, RequestYouTubeLoginTypeActivity.class)).setup();
            YouTubeWebLoginActivity login = Robolectric.buildActivity(YouTubeWebLoginActivity.class,
                    TwitchGoLiveTest.started(app, YouTubeWebLoginActivity.class)).setup().get();
            WebView web = (WebView) ((ViewGroup) login.findViewById(R.id.fenix_webview_layout)).getChildAt(0);
            shadowOf(web).getWebViewClient().onPageStarted(web, "http://localhost/?code=" + backend.googleCode, null);
            Robolectric.buildActivity(BdussLoginActivity.class, TwitchGoLiveTest.started(app, BdussLoginActivity.class)).setup();
            YoutubeGoLiveTest.await(() -> result[0] != null);

            assertEquals("ok", result[0]);
            assertEquals(backend.bduss, LiveToolsSettings.getInstance(app).getSsudb());
        }
    }
}
