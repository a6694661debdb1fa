package com.briroro.recorder.components.activities;

import android.widget.EditText;

import com.briroro.recorder.InstallConfigPrefs;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/**
 * Debug screens: the install-report screen records the typed package under the tapped placement,
 * as a promoted app's banner click does.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallReportTestActivityTest {

    @Test
    public void recordsThePlacementOfATypedPackage() {
        InstallReportTestActivity activity = Robolectric.buildActivity(InstallReportTestActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editText_banner_image)).setText("com.promoted.debug");
        activity.findViewById(R.id.click_banner_img).performClick();

        String placements = InstallConfigPrefs.getInstance(activity).getPlacement();
        assertTrue(placements, placements.contains("\"pkg\":\"com.promoted.debug\",\"placement\":\"pic_banner\""));
    }
}
