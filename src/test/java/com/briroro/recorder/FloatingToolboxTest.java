package com.briroro.recorder;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FloatingToolboxTest {

    private static RecyclerView toolboxRows(Context context) {
        FloatingToolbox.show(context);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        FenixDialog root = CameraWindowTest.findInWindows(context, FenixDialog.class);
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return CameraWindowTest.find(root, RecyclerView.class);
    }

    @Test
    public void toolboxGifSwitchPutsTheGifButtonOnScreenUntilSwitchedOff() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        toolboxRows(app).findViewHolderForAdapterPosition(2).itemView
                .findViewById(R.id.tools_switch_btn).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(GifFloatWindowManager.isGifEnabled());
        assertFalse(FloatingToolbox.isShowing());
        assertNotNull(FloatingWindowManagerTest.findInWindows(app, R.id.gif_draggable_view));

        // The app's quit takes every floating window down; the next launch brings back the
        // GIF button, which is switched on, and leaves the brush, which is off.
        NotificationGuide.allowFloatWindow();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(FloatingWindowManagerTest.findInWindows(app, R.id.gif_draggable_view));
        NotificationGuide.launchFloatWindow(app, false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(FloatingWindowManagerTest.findInWindows(app, R.id.gif_draggable_view));
        assertFalse(BrushManager.isModeShowing(app, "drag"));

        toolboxRows(app).findViewHolderForAdapterPosition(2).itemView
                .findViewById(R.id.tools_switch_btn).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(GifFloatWindowManager.isGifEnabled());
        assertNull(FloatingWindowManagerTest.findInWindows(app, R.id.gif_draggable_view));
        NotificationGuide.allowFloatWindow();
        FloatingToolbox.hide();
    }

    @Test
    public void toolboxBrushSwitchOpensTheDrawingWindowAndClosesIt() {
        Application app = RuntimeEnvironment.getApplication();
        FloatingToolbox.hide();
        toolboxRows(app).findViewHolderForAdapterPosition(3).itemView
                .findViewById(R.id.tools_switch_btn).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(BrushManager.isBrushEnabled());
        assertTrue(BrushManager.isModeShowing(app, "drawing"));
        assertFalse(FloatingToolbox.isShowing());

        toolboxRows(app).findViewHolderForAdapterPosition(3).itemView
                .findViewById(R.id.tools_switch_btn).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(BrushManager.isBrushEnabled());
        assertFalse(BrushManager.isModeShowing(app, "drawing"));
        FloatingToolbox.hide();
    }
}
