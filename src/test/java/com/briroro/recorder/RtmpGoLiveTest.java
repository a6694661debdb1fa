package com.briroro.recorder;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Going live on RTMP: the create screen shows the default server of the Room list, and its start
 * button publishes the screen as FLV to that server (the RTMP stand-in) under the stream key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceMediaCodec.class, DeviceMediaProjection.class, DeviceEgl.class, DeviceEgl.Presentation.class})
public class RtmpGoLiveTest {

    @After
    public void tearDown() throws Exception {
        YoutubeGoLiveTest.endLive();
        RtmpDatabase.getInstance(RuntimeEnvironment.getApplication()).clearAllTables();
    }

    @Test
    public void startButtonPublishesToTheDefaultServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LiveStandIns.start();
        RtmpReceiverStub rtmp = LiveStandIns.rtmp;
        int tags = rtmp.tags;
        YoutubeGoLiveTest.readyDevice(app);
        addDefaultServer(app, rtmp.url("live", ""));

        RTMPLiveCreateActivity activity = Robolectric.buildActivity(RTMPLiveCreateActivity.class).setup().get();
        TextView key = activity.findViewById(R.id.rtmp_stream_cipher_content);
        YoutubeGoLiveTest.await(() -> "key-9".contentEquals(key.getText()));
        activity.findViewById(R.id.rtmp_start).performClick();
        YoutubeGoLiveTest.await(() -> rtmp.tags >= tags + 3);

        assertEquals("live", rtmp.app);
        assertEquals("key-9", rtmp.streamName);
        assertTrue(rtmp.tags >= tags + 3);
        assertTrue(RecordingState2.isLiving);
        PlatformManager.getStreamController().stopLive();
        YoutubeGoLiveTest.await(() -> !RecordingState2.isLiving);
        assertFalse(RecordingState2.isLiving);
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
}
