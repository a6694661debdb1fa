package com.briroro.recorder;

import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FloatingWindowManagerTest {

    static View findInWindows(Context context, int id) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            View found = root.getId() == id ? root : root.findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The windows are process-wide: each test starts with them down, as after the app's quit. */
    @Before
    public void takeWindowsDown() {
        NotificationGuide.allowFloatWindow();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    @Test
    public void floatButtonOpensItsMenuAndTheToolsItemOpensTheToolbox() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationGuide.launchFloatWindow(app, true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertTrue(FloatingWindowManager.isShowing());
        FloatingWindowManager manager = FloatingWindowManager.getInstance(app);
        assertTrue(manager.isMenuOpen());
        View record = findInWindows(app, R.id.float_window_record_button_id);
        View tools = findInWindows(app, R.id.float_window_tools_button_id);
        assertNotNull(record);
        assertNotNull(findInWindows(app, R.id.float_window_live_button_id));
        // The items stand on the circle about the button, not on its center.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) record.getLayoutParams();
        WindowManager.LayoutParams toolsLp = (WindowManager.LayoutParams) tools.getLayoutParams();
        assertTrue(lp.x != toolsLp.x || lp.y != toolsLp.y);
        // Docked at the right edge, the menu fans out to the left of the button, on screen.
        WindowManager.LayoutParams center = (WindowManager.LayoutParams) findInWindows(app, R.id.fenix_float_center_layout_full).getRootView().getLayoutParams();
        assertTrue(toolsLp.x < center.x);
        assertTrue(lp.x >= 0 && toolsLp.x >= 0);
        assertEquals(1f, record.getAlpha(), 0.01f);

        tools.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(FloatingToolbox.isShowing());
        assertFalse(manager.isMenuOpen());
        assertNull(findInWindows(app, R.id.float_window_tools_button_id));

        FloatingToolbox.hide();
        NotificationGuide.allowFloatWindow();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(FloatingWindowManager.isShowing());
        assertTrue(NotificationGuide.isFloatWindowAllowed());
    }

    @Test
    public void aRecordingTakesTheLiveItemOffTheOpenMenuAndItsStopPutsItBack() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationGuide.launchFloatWindow(app, true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        FloatingWindowManager manager = FloatingWindowManager.getInstance(app);
        assertTrue(manager.isMenuOpen());
        assertNotNull(findInWindows(app, R.id.float_window_live_button_id));

        manager.updateMenuItems(true);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(findInWindows(app, R.id.float_window_live_button_id));
        // The record item stays only where the recorder can pause and resume.
        boolean pausable = RecordManager.getInstance(app).supportsPauseResume();
        assertEquals(pausable, findInWindows(app, R.id.float_window_record_button_id) != null);
        assertNotNull(findInWindows(app, R.id.float_window_video_button_id));

        manager.updateMenuItems(false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(findInWindows(app, R.id.float_window_live_button_id));
        assertNotNull(findInWindows(app, R.id.float_window_record_button_id));

        NotificationGuide.allowFloatWindow();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(findInWindows(app, R.id.float_window_live_button_id));
    }
}
