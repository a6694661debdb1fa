package com.briroro.recorder;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;

import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Settings' shake-to-stop dialog: its row switches shaking on, its bar sets how strong a shake must be. */
@RunWith(RobolectricTestRunner.class)
public class ShakeSensitivityDialogHelperTest {

    @Test
    public void rowSwitchesShakingOnAndTheBarsEndsSetTheSensitivity() {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.getInstance(app);
        settings.setShakeEnabled(false);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        new ShakeSensitivityDialogHelper().showShakeSensitivityDialog(screen);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View bar = dialog.findViewById(R.id.shake_seekbar);
        View content = bar.getRootView();
        content.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        content.layout(0, 0, 1080, content.getMeasuredHeight());
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertFalse(bar.isEnabled());

        dialog.findViewById(R.id.shake_switch_layout).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(settings.isShakeEnabled());
        assertTrue(bar.isEnabled());

        for (float x : new float[]{bar.getWidth(), 0}) {
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
                MotionEvent event = MotionEvent.obtain(0, 0, action, x, 10, 0);
                bar.dispatchTouchEvent(event);
                event.recycle();
            }
            assertEquals(x == 0 ? 0f : 1f, settings.getShakeSensitivity(), 0.01f);
        }
        dialog.dismiss();
    }
}
