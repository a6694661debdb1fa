package com.briroro.recorder.components.activities;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Debug screens: the dialog gallery opens the dialog of the row tapped. */
@RunWith(RobolectricTestRunner.class)
public class DebugDialogAllActivityTest {

    @Test
    public void rowOpensItsDialog() {
        DebugDialogAllActivity activity = Robolectric.buildActivity(DebugDialogAllActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        RecyclerView list = (RecyclerView) root.getChildAt(1);
        assertNull(ShadowDialog.getLatestDialog());

        SettingsActivityTest.row(list, "删除确认").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
