package com.briroro.recorder;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.briroro.recorder.components.activities.BdussLoginActivity;
import com.briroro.recorder.components.activities.HomeActivity;
import com.briroro.recorder.components.activities.RequestYouTubeLoginTypeActivity;
import com.briroro.recorder.components.activities.YouTubeWebLoginActivity;
import com.briroro.recorder.components.activities.YoutubeAuthorizationActivity;
import com.briroro.recorder.components.activities.YoutubeCreateLiveActivity;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * YouTube sign-in on the web: picking YouTube asks the maker's backend (its stand-in) for the login
 * type, opens Google's page, and the code on its redirect is exchanged for the app's session.
 */
@RunWith(RobolectricTestRunner.class)
public class YoutubeWebLoginTest {
    private ActivityController<YouTubeWebLoginActivity> page;

    @After
    public void tearDown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the page finished; it goes as the system destroys it (its home-key receiver with it)
        if (page != null) {
            page.destroy();
        }
        Field strategy = YouTubeLoginManager.class.getDeclaredField("strategy");
        strategy.setAccessible(true);
        strategy.set(YouTubeLoginManager.getInstance(app), null);
        LoginSessionManager.getInstance().clearSession();
        AccountLoginRepository.clearInstance();
        LiveToolsSettings.getInstance(app).clear();
        PlatformManager.releasePlatform(app);
        System.clearProperty("fenix.api.base");
    }

    @Test
    public void codeOnTheRedirectSignsIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (LiveBackendStub backend = new LiveBackendStub()) {
            System.setProperty("fenix.api.base", backend.baseUrl());
            LiveStandIns.start();
            // a new user: the home screen (its settings page keeps the account's state) is up
            Robolectric.buildActivity(HomeActivity.class).setup();
            // Google's page redirects to the backend's redirect URI with the code in the query
            YouTubeWebLoginActivity login = redirect(app, "http://localhost/?code=" + backend.googleCode);
            assertTrue(login.isFinishing());

            Robolectric.buildActivity(BdussLoginActivity.class, TwitchGoLiveTest.started(app, BdussLoginActivity.class)).setup();
            Robolectric.buildActivity(YoutubeCreateLiveActivity.class, TwitchGoLiveTest.started(app, YoutubeCreateLiveActivity.class)).setup();
            // the create screen keeps the session just signed in (no logout reaches the backend)
            Thread.sleep(1500);
            assertNotNull(backend.bduss);
            assertEquals(backend.bduss, LiveToolsSettings.getInstance(app).getSsudb());
            assertEquals(backend.accessToken, LoginSessionManager.getInstance().getAccessToken());
            assertTrue(YouTubeLoginManager.getInstance(app).isReadyToUse());
            // the session binds a PayPal account, as the PayPal screen sends it
            new EmailUpdateRequest(new GeneralRequest.Callback<PaypalAccountResponse>() {
                public void onSuccess(PaypalAccountResponse response) {
                }

                public void onFailure(String message) {
                }
            }, "pay@127.0.0.1").execute();
            YoutubeGoLiveTest.await(() -> "pay@127.0.0.1".equals(backend.paypalEmail));
            assertEquals("pay@127.0.0.1", backend.paypalEmail);

            // after a restart, read from the stored state alone, picking YouTube opens the create screen with no sign-in
            AccountLoginRepository.clearInstance();
            shadowOf(app).clearNextStartedActivities();
            new LivePlatformDialog(app).onPlatformSelected(PlatformManager.PlatformType.YOUTUBE);
            assertEquals(YoutubeCreateLiveActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void createScreenClearsABdussLeftFromAnEarlierSignIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (LiveBackendStub backend = new LiveBackendStub()) {
            System.setProperty("fenix.api.base", backend.baseUrl());
            backend.bduss = "bduss-old";
            LiveToolsSettings.getInstance(app).setSsudb("bduss-old");
            LiveToolsSettings.getInstance(app).setRefreshToken("bduss-new");

            Robolectric.buildActivity(YoutubeCreateLiveActivity.class).setup();

            assertEquals("", LiveToolsSettings.getInstance(app).getSsudb());
            assertEquals("bduss-new", LiveToolsSettings.getInstance(app).getRefreshToken());
        }
    }

    /** Picks YouTube in the platform dialog and lets Google's page redirect to url. */
    private YouTubeWebLoginActivity redirect(Application app, String url) throws InterruptedException {
        new LivePlatformDialog(app).onPlatformSelected(PlatformManager.PlatformType.YOUTUBE);
        Robolectric.buildActivity(RequestYouTubeLoginTypeActivity.class,
                TwitchGoLiveTest.started(app, RequestYouTubeLoginTypeActivity.class)).setup();
        page = Robolectric.buildActivity(YouTubeWebLoginActivity.class,
                TwitchGoLiveTest.started(app, YouTubeWebLoginActivity.class)).setup();
        YouTubeWebLoginActivity login = page.get();
        WebView web = (WebView) ((ViewGroup) login.findViewById(R.id.fenix_webview_layout)).getChildAt(0);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        return login;
    }

    @Test
    public void deniedConsentClosesThePageSignedOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (LiveBackendStub backend = new LiveBackendStub()) {
            System.setProperty("fenix.api.base", backend.baseUrl());
            YouTubeWebLoginActivity login = redirect(app, "http://localhost/?error=access_denied");

            assertTrue(login.isFinishing());
            assertTrue(PlatformManager.isPlatform(PlatformManager.PlatformType.UNSELECTED));
            assertNull(backend.bduss);
            assertFalse(YouTubeLoginManager.getInstance(app).isReadyToUse());
        }
    }

    /** A consent request that reaches the open authorization screen is the one it carries out. */
    @Test
    public void authorizationScreenTakesTheNewRequest() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<YoutubeAuthorizationActivity> screen = Robolectric.buildActivity(YoutubeAuthorizationActivity.class,
                new Intent(app, YoutubeAuthorizationActivity.class).putExtra("request_code", 1003)).setup();
        try {
            screen.newIntent(new Intent(app, YoutubeAuthorizationActivity.class).putExtra("request_code", 1001)
                    .putExtra("target_intent", new Intent("google.consent")).putExtra("from", "live_stream_create"));
            ShadowActivity.IntentForResult consent = shadowOf(screen.get()).getNextStartedActivityForResult();
            assertNotNull(consent);
            assertEquals("google.consent", consent.intent.getAction());
            assertEquals(1001, consent.requestCode);
        } finally {
            screen.destroy();
        }
    }
}
