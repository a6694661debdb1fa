package com.briroro.recorder;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.briroro.recorder.device.DeviceEgl;
import com.briroro.recorder.device.DeviceMediaCodec;
import com.briroro.recorder.device.DeviceMediaProjection;
import com.briroro.recorder.components.activities.YoutubeCreateLiveActivity;
import com.briroro.recorder.components.activities.YoutubeLiveResultActivity;
import com.briroro.recorder.components.receivers.FenixReceiver;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Going live on YouTube: the create screen's start button updates the channel's broadcast through
 * the YouTube API stand-in, reads its ingestion address and publishes the screen as FLV to the RTMP
 * stand-in; the live tools' switches act on the live and are kept for the next one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMediaCodec.class, DeviceMediaProjection.class, DeviceEgl.class, DeviceEgl.Presentation.class})
public class YoutubeGoLiveTest {

    @After
    public void tearDown() throws Exception {
        endLive();
    }

    /**
     * Takes the live state down as the app's quit does (windows, notification, launch flags); the
     * float window's manager keeps this test's context, so it goes too, and so does the
     * screen-capture grant, which the app keeps for the whole process.
     */
    static void endLive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlatformManager.releasePlatform(app);
        FloatingWindowManager.getInstance(app).destroy();
        NotificationGuide.quitApp(app);
        LiveFloatWindowManager.getInstance(app).stop();
        RecordingState2.isLiving = false;
        ScreenRecordPermissionManager.stopProjection();
        for (String name : new String[]{"resultCode", "resultData"}) {
            Field field = ScreenRecordPermissionManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("resultCode") ? (Object) 0 : null);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        LoginSessionManager.getInstance().clearSession();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    /** Wi-Fi, screen-capture consent and the microphone, as on a phone ready to go live. */
    static void readyDevice(Application app) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecordManagerTest.grantCapture(app);
    }

    /** Whether the live's encoder feeds silence in place of the microphone. */
    private static boolean muted() throws Exception {
        Object owner = PlatformManager.getStreamController();
        for (Object[] step : new Object[][]{{LiveStreamManager.class, "publisher"}, {LivePublisher.class, "encoder"}, {LiveEncoder.class, "mute"}}) {
            Field field = ((Class<?>) step[0]).getDeclaredField((String) step[1]);
            field.setAccessible(true);
            owner = field.get(owner);
        }
        return (Boolean) owner;
    }

    @Test
    public void startButtonUpdatesBroadcastAndPublishesFlv() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LiveStandIns.start();
        RtmpReceiverStub rtmp = LiveStandIns.rtmp;
        YouTubeApiStub youtube = LiveStandIns.youtube;
        int tags = rtmp.tags;
        readyDevice(app);
        LoginSessionManager.getInstance().saveSession(youtube.token, "refresh-token", System.currentTimeMillis() + 3600_000L);

        // a cover picked in the live settings, as its picker saves it
        Bitmap cover = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        byte[] coverBytes = Files.readAllBytes(new File(BitmapUtils.saveBitmap(new File(StoragePaths.coverStorage.getCoverPath()),
                cover, Bitmap.CompressFormat.JPEG, 100)).toPath());
        LiveSettings.getInstance(app).setLiveStreamChatEnabled(true);
        LiveSettings.getInstance(app).setAutoInitEnabled(true);
        youtube.concurrentViewers = 7;

        YoutubeCreateLiveActivity activity = Robolectric.buildActivity(YoutubeCreateLiveActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.live_stream_name)).setText("Speedrun");
        int publishes = rtmp.publishes;
        activity.findViewById(R.id.live_start_button).performClick();
        await(() -> rtmp.publishes > publishes && rtmp.tags >= tags + 3
                && Arrays.equals(coverBytes, youtube.thumbnails.get("broadcast-1")));

        assertEquals("Speedrun", youtube.broadcasts.get("broadcast-1").getAsJsonObject("snippet").get("title").getAsString());
        assertArrayEquals(coverBytes, youtube.thumbnails.get("broadcast-1"));
        assertEquals("live2", rtmp.app);
        assertEquals("stream-1", rtmp.streamName);
        assertTrue(rtmp.tags >= tags + 3);
        assertTrue(activity.isFinishing());
        ViewerPollTask viewers = PlatformManager.getStatsComponent();
        await(() -> FormatUtils.formatOneDecimal(7).equals(viewers.getFormattedCount()));
        // the live window's tools open the YouTube tools: live info shows the info panel with the
        // viewers at once, audio mutes the stream, and both are kept; the notification's tools open them too
        RtmpGoLiveTest.tapLiveWindow("toolsButton");
        LiveChatTest.windowView(app, R.id.live_tools_item_live_info).performClick();
        assertEquals("7", ((TextView) LiveChatTest.windowView(app, R.id.live_audience_text)).getText().toString());
        LiveChatTest.windowView(app, R.id.live_tools_item_audio).performClick();
        assertTrue(LiveSettings.getInstance(app).isLiveNotifyLinkShown());
        assertFalse(LiveSettings.getInstance(app).isLiveNotifyAllowed());
        assertTrue(muted());
        YoutubeToolsDialog.dismiss();
        app.sendBroadcast(new Intent(app, FenixReceiver.class).setAction("com.fenix.videoeditor.screenrecorder.live.notification.toolsbox"));
        ShadowLooper.idleMainLooper();
        assertTrue(LiveChatTest.windowView(app, R.id.live_tools_item_audio_switchbtn).isShown());
        YoutubeToolsDialog.dismiss();
        PlatformManager.getStreamController().stopLive();
        // stopping completes the broadcast
        int ended = youtube.completed.size();
        await(() -> youtube.completed.size() > ended);
        assertEquals("broadcast-1", youtube.completed.get(ended));
        // the result screen shows the viewers polled during the live
        Intent result = TwitchGoLiveTest.started(app, YoutubeLiveResultActivity.class);
        assertEquals(FormatUtils.formatOneDecimal(7), result.getStringExtra("watchCount"));
        assertEquals('F', Files.readAllBytes(rtmp.file().toPath())[0]);

        // a second live on the same channel applies its own title; it starts with the info panel's
        // viewers, its comment window as set, and its ball counts from its own start
        int before = rtmp.tags;
        int published = rtmp.publishes;
        LiveSettings.getInstance(app).setLiveScheduleNotify(true);
        long secondStart = android.os.SystemClock.elapsedRealtime();
        YoutubeCreateLiveActivity again = Robolectric.buildActivity(YoutubeCreateLiveActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.live_stream_name)).setText("Second run");
        again.findViewById(R.id.live_start_button).performClick();
        await(() -> rtmp.publishes > published && rtmp.tags >= before + 3);
        assertEquals("Second run", youtube.broadcasts.get("broadcast-1").getAsJsonObject("snippet").get("title").getAsString());
        assertTrue(rtmp.tags >= before + 3);
        assertTrue(muted());
        assertEquals("7", ((TextView) LiveChatTest.windowView(app, R.id.live_audience_text)).getText().toString());
        assertTrue(LiveChatTest.windowView(app, R.id.live_display_comment_recycler_view).isShown());
        assertTrue((long) org.robolectric.util.ReflectionHelpers.getField(LiveFloatWindowManager.getInstance(app), "startTime") >= secondStart);
        PlatformManager.getStreamController().stopLive();
        await(() -> youtube.completed.size() > ended + 1);
        assertEquals(ended + 2, youtube.completed.size());
    }

    /** The description kept from the last live is there on the next visit, after the channel was loaded in between. */
    @Test
    public void descriptionOfTheLastLiveOutlastsAChannelLoad() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LiveStandIns.start();
        // as the create screen keeps it when a live starts
        LiveSettings.getInstance(app).setClientId("Weekly run");
        LoginSessionManager.getInstance().saveSession(LiveStandIns.youtube.token, "refresh-token", System.currentTimeMillis() + 3600_000L);
        // as loading the signed-in user's channel saves it
        ChannelAuthHelper.ChannelInfo channel = new ChannelAuthHelper.ChannelInfo();
        channel.setChannelId("channel-1");
        channel.setTitle("Stand-in channel");
        LoginSessionManager.getInstance().saveYouTubeToken(channel);

        YoutubeCreateLiveActivity activity = Robolectric.buildActivity(YoutubeCreateLiveActivity.class).setup().get();
        String shown = ((EditText) activity.findViewById(R.id.live_stream_desc)).getText().toString();
        LiveSettings.getInstance(app).setClientId(null);
        assertEquals("Weekly run", shown);
    }

    /** The live status picker, closed once, opens again when shown again. */
    @Test
    public void statusPickerShowsAgainAfterItWasClosed() {
        YoutubeCreateLiveActivity activity = Robolectric.buildActivity(YoutubeCreateLiveActivity.class).setup().get();
        ItemSelectDialog picker = new ItemSelectDialog(activity).setTitleResId(R.string.fenix_live_status).setTitle("public");
        picker.show();
        android.app.Dialog first = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        first.dismiss();
        ShadowLooper.idleMainLooper();

        picker.show();

        android.app.Dialog second = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(second != first && second.isShowing());
    }

    /** A broadcast the channel scheduled earlier is moved to start a minute from now, in UTC, for a user in Tokyo. */
    @Test
    public void scheduledBroadcastGetsTheNewStartTimeInUtc() throws Exception {
        LiveStandIns.start();
        YouTubeApiStub youtube = LiveStandIns.youtube;
        LoginSessionManager.getInstance().saveSession(youtube.token, "refresh-token", System.currentTimeMillis() + 3600_000L);
        com.google.gson.JsonObject snippet = youtube.broadcasts.get("broadcast-1").getAsJsonObject("snippet");
        snippet.addProperty("scheduledStartTime", "2020-01-01T00:00:00.000Z");
        snippet.addProperty("scheduledEndTime", "2100-01-01T00:00:00.000Z");
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            long now = System.currentTimeMillis();
            new StartLiveTask(new LiveBroadcastSettings(), null).startLive();
            long start = java.time.Instant.parse(snippet.get("scheduledStartTime").getAsString()).toEpochMilli();
            assertTrue("start " + snippet.get("scheduledStartTime"), Math.abs(start - (now + 60000L)) < 5000L);
        } finally {
            java.util.TimeZone.setDefault(zone);
            snippet.remove("scheduledStartTime");
            snippet.remove("scheduledEndTime");
        }
    }
}
