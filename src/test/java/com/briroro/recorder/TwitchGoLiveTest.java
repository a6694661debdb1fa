package com.briroro.recorder;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.briroro.recorder.components.activities.TwitchCreateLiveActivity;
import com.briroro.recorder.components.activities.TwitchLoginActivity;
import com.briroro.recorder.device.DeviceEgl;
import com.briroro.recorder.device.DeviceMediaCodec;
import com.briroro.recorder.device.DeviceMediaProjection;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Going live on Twitch: picking Twitch opens the sign-in page, whose implicit-grant redirect hands
 * the token over and opens the create screen; its start button reads the channel (stream key) and
 * the ingests from the Twitch stand-in, sets the title and publishes to the RTMP stand-in; the live
 * tools' live info row shows the viewer count of the Twitch counter.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMediaCodec.class, DeviceMediaProjection.class, DeviceEgl.class, DeviceEgl.Presentation.class})
public class TwitchGoLiveTest {

    @After
    public void tearDown() throws Exception {
        YoutubeGoLiveTest.endLive();
        TwitchLoginManager.getInstance().clearSession(false);
    }

    static Intent started(Application app, Class<?> activity) throws InterruptedException {
        Intent[] found = new Intent[1];
        YoutubeGoLiveTest.await(() -> {
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null && found[0] == null; i = shadowOf(app).getNextStartedActivity()) {
                if (activity.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Picks Twitch, whose sign-in page's redirect hands the token over and opens the create screen. */
    private static TwitchCreateLiveActivity signIn(Application app, TwitchApiStub twitch) throws Exception {
        new LivePlatformDialog(app).onPlatformSelected(PlatformManager.PlatformType.TWITCH);
        TwitchLoginActivity login = Robolectric.buildActivity(TwitchLoginActivity.class, started(app, TwitchLoginActivity.class)).setup().get();
        WebView web = (WebView) ((ViewGroup) login.findViewById(R.id.fenix_twitch_webview_layout)).getChildAt(0);
        // Twitch's authorize page redirects to the app's redirect URI with the token in the fragment
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://localhost/#access_token=" + twitch.token + "&scope=user_read", null);
        assertTrue(login.isFinishing());
        assertTrue(TwitchLoginManager.getInstance().isLoggedIn());

        TwitchCreateLiveActivity create = Robolectric.buildActivity(TwitchCreateLiveActivity.class, started(app, TwitchCreateLiveActivity.class)).setup().get();
        ShadowLooper.idleMainLooper();
        return create;
    }

    @Test
    public void signInThenStartPublishesToTheIngest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LiveStandIns.start();
        RtmpReceiverStub rtmp = LiveStandIns.rtmp;
        TwitchApiStub twitch = LiveStandIns.twitch;
        int tags = rtmp.tags;
        YoutubeGoLiveTest.readyDevice(app);
        twitch.viewers = 5;
        ShadowSettings.setCanDrawOverlays(true);

        TwitchCreateLiveActivity create = signIn(app, twitch);
        ((android.widget.EditText) create.findViewById(R.id.live_stream_name)).setText("Chess night");
        create.findViewById(R.id.live_start_button).performClick();
        YoutubeGoLiveTest.await(() -> rtmp.tags >= tags + 3);

        assertEquals("Chess night", twitch.title);
        assertEquals("app", rtmp.app);
        assertEquals("live_42_key", rtmp.streamName);
        assertTrue(rtmp.tags >= tags + 3);
        // the live window's tools open the live tools, whose live info row puts the info panel (viewers) on screen
        RtmpGoLiveTest.tapLiveWindow("toolsButton");
        LiveChatTest.windowView(app, R.id.live_tools_item_live_info).performClick();
        YoutubeGoLiveTest.await(() -> LiveChatTest.windowView(app, R.id.live_audience_text) != null
                && "5".contentEquals(((TextView) LiveChatTest.windowView(app, R.id.live_audience_text)).getText()));
        assertEquals("5", ((TextView) LiveChatTest.windowView(app, R.id.live_audience_text)).getText().toString());
        PlatformManager.getStreamController().stopLive();
        YoutubeGoLiveTest.await(() -> !RecordingState2.isLiving);

        // a second live starts with the info panel's viewers at once and its comment window as set
        TwitchPrefs.getInstance(app).setScreenNotifyEnabled(true);
        int before = rtmp.tags;
        signIn(app, twitch).findViewById(R.id.live_start_button).performClick();
        YoutubeGoLiveTest.await(() -> rtmp.tags >= before + 3);
        assertEquals("5", ((TextView) LiveChatTest.windowView(app, R.id.live_audience_text)).getText().toString());
        assertTrue(LiveChatTest.windowView(app, R.id.live_display_comment_recycler_view).isShown());
        PlatformManager.getStreamController().stopLive();
        YoutubeGoLiveTest.await(() -> !RecordingState2.isLiving);
    }

    @Test
    public void theCreateScreenWithoutASignInClosesCleanly() {
        // a screen that finishes in onCreate goes straight to onDestroy, as the system runs it
        ActivityController<TwitchCreateLiveActivity> create = Robolectric.buildActivity(TwitchCreateLiveActivity.class).create();
        assertTrue(create.get().isFinishing());
        create.destroy();
    }
}
