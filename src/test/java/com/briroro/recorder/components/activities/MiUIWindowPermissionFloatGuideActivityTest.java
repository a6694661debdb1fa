package com.briroro.recorder.components.activities;

import android.app.Activity;
import android.widget.TextView;

import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** MIUI's pop-up permission hint: shown half a second after it opens, gone by itself five seconds later. */
@RunWith(RobolectricTestRunner.class)
public class MiUIWindowPermissionFloatGuideActivityTest {

    @Test
    public void hintShowsThenClosesByItself() {
        MiUIWindowPermissionFloatGuideActivity guide = Robolectric.buildActivity(MiUIWindowPermissionFloatGuideActivity.class).setup().get();
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        TextView hint = guide.findViewById(R.id.hint);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.fenix_guide_open_popup_window_permission_text),
                hint.getText().toString());
        assertFalse(guide.isFinishing());

        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertTrue(guide.isFinishing());
    }
}
