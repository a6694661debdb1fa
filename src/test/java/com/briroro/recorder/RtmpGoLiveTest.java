package com.briroro.recorder;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.briroro.recorder.components.activities.EditServerActivity;
import com.briroro.recorder.components.activities.RTMPLiveCreateActivity;
import com.briroro.recorder.components.activities.RTMPLiveSettingActivity;
import com.briroro.recorder.components.activities.ServerManagerActivity;
import com.briroro.recorder.device.DeviceEgl;
import com.briroro.recorder.device.DeviceMediaCodec;
import com.briroro.recorder.device.DeviceMediaProjection;
import com.briroro.recorder.module.live.platforms.rtmp.model.RtmpDatabase;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Going live on RTMP from the platform picker: the create screen shows the default server of the Room
 * list, its start button publishes the screen as FLV to that server (the RTMP stand-in) under the
 * stream key, and the live window's pause and resume keep the stream going.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMediaCodec.class, DeviceMediaProjection.class, DeviceEgl.class, DeviceEgl.Presentation.class})
public class RtmpGoLiveTest {

    private RtmpReceiverStub rtmp;

    @After
    public void tearDown() throws Exception {
        YoutubeGoLiveTest.endLive();
        if (rtmp != null) {
            rtmp.close();
        }
        RtmpDatabase.getInstance(RuntimeEnvironment.getApplication()).clearAllTables();
        // as on a new install, the picker opens the server editor first (the preferences outlive a test)
        RtmpPreferences.getInstance(RuntimeEnvironment.getApplication()).setCameraOff(false);
    }

    /** Under the start's NATIVE graphics, where the pause picture is drawn on a hardware Canvas. */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void startButtonPublishesToTheDefaultServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // its own receiver: LiveStandIns, made anew in this graphics mode's sandbox, would repoint the API settings
        rtmp = new RtmpReceiverStub(Files.createTempDirectory("rtmp").toFile());
        YoutubeGoLiveTest.readyDevice(app);
        RtmpDatabase.getInstance(app).clearAllTables();

        // two sessions from the platform picker, one after the other (the first through the server editor):
        // each one's audio and video run from near 0 at real pace together
        for (int session = 0; session < 2; session++) {
            int before = rtmp.tags;
            RTMPLiveCreateActivity activity = createScreenFromPicker(app, rtmp.url("live", ""), "key-9");
            TextView key = activity.findViewById(R.id.rtmp_stream_cipher_content);
            YoutubeGoLiveTest.await(() -> "key-9".contentEquals(key.getText()));
            activity.findViewById(R.id.rtmp_start).performClick();
            YoutubeGoLiveTest.await(() -> rtmp.tags >= before + 3);

            assertEquals("live", rtmp.app);
            assertEquals("key-9", rtmp.streamName);
            assertTrue(rtmp.tags >= before + 3);
            assertTrue(RecordingState2.isLiving);
            Thread.sleep(1500);
            // paused from the live window, the stream goes on with the pause picture (and silence)
            tapLiveWindow("pauseButton");
            Thread.sleep(300);
            assertEquals(true, field(LiveFloatWindowManager.getInstance(app), "paused"));
            int pausedAt = rtmp.videoTags;
            Thread.sleep(1000);
            assertTrue("video tags while paused: " + (rtmp.videoTags - pausedAt), rtmp.videoTags > pausedAt + 10);
            tapLiveWindow("pauseButton");
            Thread.sleep(300);
            assertEquals(false, field(LiveFloatWindowManager.getInstance(app), "paused"));
            int resumedAt = rtmp.videoTags;
            Thread.sleep(500);
            assertTrue("video tags after resume: " + (rtmp.videoTags - resumedAt), rtmp.videoTags > resumedAt + 5);
            // its tools button opens the live tools
            tapLiveWindow("toolsButton");
            assertTrue(LiveChatTest.windowView(app, R.id.live_tools_item_camera_switchbtn).isShown());
            LiveToolsDialog.dismissInstance();
            PlatformManager.getStreamController().stopLive();
            YoutubeGoLiveTest.await(() -> !RecordingState2.isLiving);
            assertFalse(RecordingState2.isLiving);
            long[] first = new long[19];
            java.util.Arrays.fill(first, -1);
            long[] last = new long[19];
            byte[] flv = Files.readAllBytes(rtmp.file().toPath());
            for (int at = 13; at + 11 <= flv.length; ) {
                int type = flv[at] & 0xFF;
                int size = (flv[at + 1] & 0xFF) << 16 | (flv[at + 2] & 0xFF) << 8 | flv[at + 3] & 0xFF;
                long ts = (flv[at + 7] & 0xFFL) << 24 | (flv[at + 4] & 0xFF) << 16 | (flv[at + 5] & 0xFF) << 8 | flv[at + 6] & 0xFF;
                first[type] = first[type] < 0 ? ts : first[type];
                last[type] = ts;
                at += 11 + size + 4;
            }
            assertTrue("audio starts at " + first[8], first[8] >= 0 && first[8] < 1000);
            assertTrue("video starts at " + first[9], first[9] >= 0 && first[9] < 1000);
            assertTrue("video ends at " + last[9], last[9] > 1500 && last[9] < 6000);
            assertTrue("audio " + last[8] + ", video " + last[9], Math.abs(last[8] - last[9]) < 1000);
        }
    }

    static void addDefaultServer(Application app, String url) {
        RtmpDatabase.getInstance(app).clearAllTables();
        RtmpServer server = new RtmpServer();
        server.setCustomNameId(1);
        server.setServerUrl(url);
        server.setPassword("key-9");
        server.setState(1);
        RtmpDatabase.getInstance(app).serverInfoDao().insert(server);
    }

    @Test
    public void settingsButtonOpensTheSettingRows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        addDefaultServer(app, "rtmp://127.0.0.1/live");
        RTMPLiveCreateActivity create = Robolectric.buildActivity(RTMPLiveCreateActivity.class).setup().get();
        create.findViewById(R.id.rtmp_settings).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RTMPLiveSettingActivity.class.getName(), started.getComponent().getClassName());

        RTMPLiveSettingActivity settings = Robolectric.buildActivity(RTMPLiveSettingActivity.class, started).setup().visible().get();
        RecyclerView list = settings.findViewById(R.id.recycleview);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(3, list.getChildCount());
        TextView label = list.getChildAt(1).findViewById(R.id.live_setting_item_title);
        assertEquals(app.getString(R.string.fenix_set_live_pause_image), label.getText().toString());
        list.getChildAt(2).performClick();
        assertEquals(ServerManagerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the live window's menu with a tap on its ball, then taps the menu's button. */
    static void tapLiveWindow(String button) throws Exception {
        LiveFloatWindowManager manager = LiveFloatWindowManager.getInstance(RuntimeEnvironment.getApplication());
        if (!manager.isMenuExpanded()) {
            ((FloatingWindow) field(manager, "floatView")).contentContainer.getChildAt(0).performClick();
            YoutubeGoLiveTest.await(manager::isMenuExpanded);
        }
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        android.view.View view = (android.view.View) field(manager, button);
        assertTrue(button, view.isShown());
        view.performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * From the live platform picker's RTMP item: the server editor the first time (its paste shortcut
     * hidden with an empty clipboard), where the server is saved, then the create screen.
     */
    static RTMPLiveCreateActivity createScreenFromPicker(Application app, String url, String key) throws Exception {
        LivePlatformDialog picker = new LivePlatformDialog(app);
        picker.show();
        picker.measure(1080 | android.view.View.MeasureSpec.EXACTLY, 1920 | android.view.View.MeasureSpec.EXACTLY);
        picker.layout(0, 0, 1080, 1920);
        RecyclerView platforms = picker.findViewById(R.id.recycler_view);
        for (int i = 0; i < platforms.getChildCount(); i++) {
            if (platforms.getChildAt(i).getTag() == PlatformManager.PlatformType.RTMP) {
                platforms.getChildAt(i).performClick();
            }
        }
        if (!RtmpPreferences.getInstance(app).isCameraOff()) {
            EditServerActivity editor = Robolectric.buildActivity(EditServerActivity.class, TwitchGoLiveTest.started(app, EditServerActivity.class)).setup().visible().get();
            assertFalse(editor.findViewById(R.id.tv_rtmp_url_clipboard).isShown());
            ((TextView) editor.findViewById(R.id.et_rtmp_url)).setText(url);
            ((TextView) editor.findViewById(R.id.et_rtmp_password)).setText(key);
            editor.findViewById(R.id.tv_save).performClick();
        }
        return Robolectric.buildActivity(RTMPLiveCreateActivity.class, TwitchGoLiveTest.started(app, RTMPLiveCreateActivity.class)).setup().visible().get();
    }

    /** The create screen shows its Start, Settings and Close with room and their words. */
    @Test
    public void fromThePlatformPickerTheCreateScreenShowsItsButtons() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RtmpDatabase.getInstance(app).clearAllTables();
        RTMPLiveCreateActivity create = createScreenFromPicker(app, "rtmp://127.0.0.1/live", "");
        TextView address = create.findViewById(R.id.rtmp_server_addr_content);
        YoutubeGoLiveTest.await(() -> "rtmp://127.0.0.1/live".contentEquals(address.getText()));
        int[][] buttons = {{R.id.rtmp_start, R.string.fenix_common_start}, {R.id.rtmp_settings, R.string.fenix_common_setting}, {R.id.rtmp_close, R.string.fenix_live_close}};
        for (int[] button : buttons) {
            TextView view = create.findViewById(button[0]);
            assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
            assertEquals(app.getString(button[1]), view.getText().toString());
        }
    }
}
