package com.briroro.recorder;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Live chat on YouTube: the platform's chat poller reads the messages through the maker's chat
 * proxy (its stand-in) and sends the user's message to the live chat through the YouTube API.
 * On Twitch the chat manager polls the proxy every 10 s and shows what came after its first poll.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {
    private ChatPollTask chat;

    @After
    public void tearDown() {
        if (chat != null) {
            chat.stop();
        }
        if (PlatformManager.getChatComponent() != null) {
            PlatformManager.getChatComponent().release(RuntimeEnvironment.getApplication());
        }
        PlatformManager.releasePlatform(RuntimeEnvironment.getApplication());
        LoginSessionManager.getInstance().clearSession();
        LiveToolsSettings.getInstance(RuntimeEnvironment.getApplication()).setRefreshToken(null);
        LiveToolsSettings.getInstance(RuntimeEnvironment.getApplication()).setChannelId(null);
        LiveSettings.getInstance(RuntimeEnvironment.getApplication()).setAccountId(null);
        System.clearProperty("fenix.api.base");
    }

    /** The view of that id in the app's floating windows, or null. */
    static View windowView(Application app, int id) {
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (root.findViewById(id) != null) {
                return root.findViewById(id);
            }
        }
        return null;
    }

    /** The text of every message row that shows whole in the app's floating windows. */
    static String windowText(Application app) {
        StringBuilder text = new StringBuilder();
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            rowText(root, text);
        }
        return text.toString();
    }

    private static void rowText(View view, StringBuilder text) {
        android.graphics.Rect seen = new android.graphics.Rect();
        if (view.getId() == R.id.live_recycler_item && view.isShown() && view.getGlobalVisibleRect(seen)
                && seen.width() == view.getWidth() && seen.height() == view.getHeight()) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                rowText(((android.view.ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    @Test
    public void youtubeChatIsReadAndSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LiveStandIns.start();
        YouTubeApiStub youtube = LiveStandIns.youtube;
        try (LiveBackendStub backend = new LiveBackendStub()) {
            System.setProperty("fenix.api.base", backend.baseUrl());
            backend.youtube = youtube;
            synchronized (youtube) {
                youtube.chat.add(new JsonParser().parse("{\"id\":\"m-ann\",\"snippet\":{\"liveChatId\":\"chat-1\","
                        + "\"type\":\"textMessageEvent\",\"displayMessage\":\"hello stream\"},\"authorDetails\":{\"displayName\":\"Ann\"}}").getAsJsonObject());
            }
            LoginSessionManager.getInstance().saveSession(youtube.token, "refresh-token", System.currentTimeMillis() + 3600_000L);
            ChannelAuthHelper.ChannelInfo channel = new ChannelAuthHelper.ChannelInfo();
            channel.setChannelId("channel-1");
            LoginSessionManager.getInstance().saveYouTubeToken(channel);
            LiveBroadcastSettings broadcast = PlatformManager.selectPlatform(PlatformManager.PlatformType.YOUTUBE);
            broadcast.setLiveChatId("chat-1");

            // the comments button opens the comment window, which shows the live chat
            PlatformManager.getChatComponent().show(app);
            chat = PlatformManager.getEventComponent();
            YoutubeGoLiveTest.await(() -> windowText(app).contains("hello stream"));
            assertTrue(windowText(app), windowText(app).contains("hello stream"));
            // a second viewer's message, posted after the first showed, shows at the next poll
            synchronized (youtube) {
                youtube.chat.add(new JsonParser().parse("{\"id\":\"m-bob\",\"snippet\":{\"liveChatId\":\"chat-1\","
                        + "\"type\":\"textMessageEvent\",\"displayMessage\":\"second one\"},\"authorDetails\":{\"displayName\":\"Bob\"}}").getAsJsonObject());
            }
            YoutubeGoLiveTest.await(() -> windowText(app).contains("second one"));
            assertTrue(windowText(app), windowText(app).contains("second one"));
            // the comment panel counts them; a tap shows the earlier comments, a second the fading ones
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            TextView count = (TextView) windowView(app, R.id.live_comment_counts_horizontal);
            View history = windowView(app, R.id.live_historical_comment_recycler_view);
            ((View) count.getParent()).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(app.getString(R.string.fenix_comment_counts, "2"), count.getText().toString());
            assertTrue(count.isShown() && history.isShown());
            assertTrue(windowText(app), windowText(app).contains("hello stream") && windowText(app).contains("second one"));
            ((View) count.getParent()).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertFalse(history.isShown());
            assertTrue(windowView(app, R.id.live_display_comment_recycler_view).isShown());

            Object[] sent = new Object[1];
            ((YouTubeChatPoller) chat).sendMessage("hi all", new ChatMessageListener() {
                public void onLoaded(ChatMessage message) {
                    sent[0] = message;
                }
                public void onError(int code, Exception e) {
                    sent[0] = code;
                }
            });
            YoutubeGoLiveTest.await(() -> sent[0] != null);
            assertEquals("hi all", ((ChatMessage) sent[0]).content);
            synchronized (youtube) {
                assertTrue(youtube.chat.get(youtube.chat.size() - 1).toString().contains("hi all"));
            }
        }
    }

    @Test
    public void twitchChatShowsWhatCameAfterTheFirstPoll() throws Exception {
        try (LiveBackendStub backend = new LiveBackendStub()) {
            System.setProperty("fenix.api.base", backend.baseUrl());
            backend.twitchChat.add(new String[]{"Bob", "before the stream"});
            PlatformManager.selectPlatform(PlatformManager.PlatformType.TWITCH);

            List<List<ChatMessage>> polls = new ArrayList<>();
            chat = PlatformManager.getEventComponent();
            chat.start(new ChatListCallback() {
                public void onStatus(int status) {}
                public void onUpdate(int code, int message) {}
                public void onListLoaded(List<ChatMessage> messages) {
                    polls.add(messages);
                }
            });
            YoutubeGoLiveTest.await(() -> polls.size() == 1);
            assertTrue(polls.get(0).isEmpty());

            synchronized (backend) {
                backend.twitchChat.add(new String[]{"Cy", "hello"});
            }
            // the poll interval (10 s) passes
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            YoutubeGoLiveTest.await(() -> polls.size() == 2);
            assertEquals(1, polls.get(1).size());
            assertEquals("Cy", polls.get(1).get(0).authorName);
            assertEquals("hello", polls.get(1).get(0).content);
        }
    }
}
