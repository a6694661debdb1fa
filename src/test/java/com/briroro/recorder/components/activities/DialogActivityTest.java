package com.briroro.recorder.components.activities;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.briroro.recorder.CustomDialog;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A dialog shown from outside any screen gets its own activity, which closes with the dialog. */
@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

    @Test
    public void showsTheBuiltDialogAndFinishesWhenItIsDismissed() {
        Application app = RuntimeEnvironment.getApplication();
        int[] dismissed = new int[1];
        CustomDialog[] shown = new CustomDialog[1];
        CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(app)
                .setTitle("Stop recording?")
                .setPositiveButton(R.string.fenix_common_ok, (d, which) -> d.dismiss())
                .setOnDismissListener(d -> dismissed[0]++);
        DialogActivity.start(app, builder, true, false, dialog -> shown[0] = dialog);

        Intent intent = shadowOf(app).getNextStartedActivity();
        DialogActivity activity = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown[0].isShowing());

        shown[0].findViewById(R.id.pos_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, dismissed[0]);
        assertTrue(activity.isFinishing());
    }
}
