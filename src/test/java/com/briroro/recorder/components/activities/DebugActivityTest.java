package com.briroro.recorder.components.activities;

import android.support.v7.widget.RecyclerView;

import com.briroro.recorder.CameraWindowTest;
import com.briroro.recorder.CountryUtil;
import com.briroro.recorder.LivePublisher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The debug screen: its stream-record switch turns on the recording of the live stream's FLV, and
 * its country row clears the cached country.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    @Test
    public void rowsSetTheDebugSwitches() {
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class).setup().get();
        RecyclerView list = CameraWindowTest.find(activity.getWindow().getDecorView(), RecyclerView.class);
        CountryUtil.CountryCodeCache.getInstance(activity).setCachedCountry(2);

        assertFalse(LivePublisher.RecorderSink.isEnabled());
        SettingsActivityTest.row(list, "开启直播视频流数据记录").findViewById(com.fenix.videoeditor.screenrecorder.R.id.setting_item_switch).performClick();
        assertTrue(LivePublisher.RecorderSink.isEnabled());

        SettingsActivityTest.row(list, "重置国家判断").performClick();
        assertEquals(-1, CountryUtil.CountryCodeCache.getInstance(activity).getCachedCountry());
        LivePublisher.RecorderSink.setEnabled(false);
    }
}
