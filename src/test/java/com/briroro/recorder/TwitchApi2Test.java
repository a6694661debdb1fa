package com.briroro.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TwitchApi2Test {
    private static TwitchApiStub twitch;

    @BeforeClass
    public static void startStandIn() throws Exception {
        LiveStandIns.start();
        twitch = LiveStandIns.twitch;
        if (twitch.games.isEmpty()) {
            twitch.games.add("Chess");
            twitch.games.add("Minecraft");
        }
    }

    private static void await(AtomicReference<?> ref) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (ref.get() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void readsChannelIngestAndUpdatesTitle() throws Exception {
        AtomicReference<Object> user = new AtomicReference<>();
        TwitchApi2.obtainUserInfo("OAuth " + twitch.token, new TwitchApi2.UserInfoCallback() {
            public void onUserInfo(LiveStartResult info) { user.set(info); }
            public void onError(int err, Exception e) { user.set(err); }
        });
        await(user);
        LiveStartResult info = (LiveStartResult) user.get();
        assertEquals("live_42_key", info.streamKey);
        assertEquals("Stand-in", info.displayName);

        AtomicReference<Object> url = new AtomicReference<>();
        TwitchApi2.obtainRtmpServer(new TwitchApi2.UrlCallback() {
            public void onUrl(String u) { url.set(u); }
            public void onError(int err, Exception e) { url.set(err); }
        });
        await(url);
        assertEquals(LiveStandIns.rtmp.url("app", ""), url.get() + "/");

        AtomicReference<Object> updated = new AtomicReference<>();
        TwitchApi2.updateLiveInformation("OAuth " + twitch.token, info.id, "My stream", "Chess", new TwitchApi2.UpdateCallback() {
            // answered on the main thread, as Retrofit calls back on a phone
            public void onUpdated() { updated.set(Looper.myLooper() == Looper.getMainLooper()); }
            public void onError(int err, Exception e) { updated.set(err); }
        });
        await(updated);
        assertEquals(true, updated.get());
        assertEquals("My stream", twitch.title);
        assertEquals("Chess", twitch.game);

        AtomicReference<Object> games = new AtomicReference<>();
        TwitchApi2.searchGame("mine", new TwitchApi2.GameListCallback() {
            public void onGamesLoaded(List<GameItem> list) { games.set(list); }
            public void onError(int err, Exception e) { games.set(err); }
        });
        await(games);
        assertEquals(1, ((List<?>) games.get()).size());
    }

    @Test
    public void rejectedTokenIsReportedWithItsStatus() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        TwitchApi2.obtainUserInfo("OAuth expired", new TwitchApi2.UserInfoCallback() {
            public void onUserInfo(LiveStartResult info) { result.set(info); }
            public void onError(int err, Exception e) { result.set(err); }
        });
        await(result);
        assertEquals(6, result.get()); // 401 maps to the "log in again" error

        twitch.viewers = 17;
        AtomicReference<Object> viewers = new AtomicReference<>();
        TwitchApi2.obtainViewerCounts("standin", new TwitchApi2.ViewerCountCallback() {
            public void onViewerCount(int count) { viewers.set(count); }
            public void onError(int err, Exception e) { viewers.set("error " + err); }
        });
        await(viewers);
        assertEquals(17, viewers.get());
        assertTrue(twitch.calls.contains("GET kraken/streams/standin"));
    }
}
