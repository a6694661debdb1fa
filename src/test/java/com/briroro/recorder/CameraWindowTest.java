package com.briroro.recorder;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.briroro.recorder.components.activities.CameraFrameActivity;
import com.briroro.recorder.module.floatwindow.recorder.floatingwindow.camera.FenixCameraView;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraWindowTest {

    /** The first view of the type in the tree under view (other tests look views up with it too). */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T extends View> T findInWindows(Context context, Class<T> type) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            T found = find(root, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean inWindows(Context context, View view) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().contains(view.getRootView());
    }

    /** The permission check runs on a background thread and answers on the main one. */
    private static void waitFor(List<String> states, int count) throws InterruptedException {
        for (int i = 0; i < 100 && states.size() < count; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private static List<String> listenToCameraStates(Context context) {
        List<String> states = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                states.add(intent.getStringExtra("state"));
            }
        }, new IntentFilter("com.briroro.recorder.action.CAMERA_STATE_CHANGED"));
        return states;
    }

    /** Opens the camera window, the camera allowed, and waits for it to open. */
    private static FenixCameraView openCameraWindow(Application app) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        List<String> states = listenToCameraStates(app);
        BrushController.start(app);
        waitFor(states, 1);
        return findInWindows(app, FenixCameraView.class);
    }

    /**
     * The controller goes with the process: each test starts a new one on its own Application, as a
     * phone's one process does (one kept from an earlier test adds its window through that test's
     * window manager, which no longer removes it, so the window can't come back after a picker).
     */
    @Before
    public void newController() throws Exception {
        java.lang.reflect.Field instance = BrushController.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void toolboxCameraSwitchOpensTheCameraWindowAndItsCloseHandleClosesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        List<String> states = listenToCameraStates(app);
        FloatingToolbox.show(app);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        RecyclerView rows = findInWindows(app, RecyclerView.class);
        View dialog = rows.getRootView();
        dialog.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        dialog.layout(0, 0, 1080, 1920);


        View cameraRow = rows.findViewHolderForAdapterPosition(1).itemView;
        cameraRow.findViewById(R.id.tools_switch_btn).performClick();
        waitFor(states, 1);

        assertEquals(Arrays.asList("state_opened"), states);
        assertTrue(BrushController.getInstance(app).isEnabled());
        assertFalse(FloatingToolbox.isShowing());
        FenixCameraView cameraView = findInWindows(app, FenixCameraView.class);
        assertNotNull(cameraView);
        assertTrue(cameraView.isStarted());
        // a first start, with no size saved yet, gives the window the camera's default size
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.fenix_float_camera_frame_camera_size),
                cameraView.getRootView().getLayoutParams().width);

        cameraView.findViewById(R.id.close_handle).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList("state_opened", "state_closed"), states);
        assertFalse(BrushController.getInstance(app).isOpened());
        assertNull(findInWindows(app, FenixCameraView.class));
    }

    @Test
    public void framePickerTakesTheWindowsCameraUntilItCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FenixCameraView window = openCameraWindow(app);
        assertNotNull(window);

        ActivityController<CameraFrameActivity> picker =
                Robolectric.buildActivity(CameraFrameActivity.class).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(inWindows(app, window));
        assertTrue(BrushController.getInstance(app).isOpened());

        picker.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(inWindows(app, window));
        BrushController.stop();
    }

    /** A tap on the camera window, its handles hidden after a while, shows them again. */
    @Test
    public void tapOnTheCameraWindowShowsItsHandles() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FenixCameraView window = openCameraWindow(app);
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertFalse(window.findViewById(R.id.close_handle).isShown());
        View root = window.getRootView();
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, root.getWidth() / 2f, root.getHeight() / 2f, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, root.getWidth() / 2f, root.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(window.findViewById(R.id.close_handle).isShown());
        BrushController.stop();
    }

    /** The frame saved in the full picker, after a second tap on it, is shown on the camera window. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void frameSavedInTheFullPickerIsShownOnTheCameraWindow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FenixCameraView window = openCameraWindow(app);

        ActivityController<CameraFrameActivity> picker = Robolectric.buildActivity(CameraFrameActivity.class).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView frames = picker.get().findViewById(R.id.frame_color_recycler_view);
        frames.getChildAt(1).findViewById(R.id.camera_frame_image_view).performClick();
        frames.getChildAt(1).findViewById(R.id.camera_frame_image_view).performClick(); // the same one again
        picker.get().findViewById(R.id.frame_color_save).performClick();
        assertTrue(picker.get().isFinishing());
        picker.pause().stop().destroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(CameraFrameConfig.getInstance(app).getCurrentFrame());
        View frame = window.findViewById(R.id.camera_frame_view);
        assertTrue(frame.isShown() && frame.getWidth() > 0);
        FloatingWindowManagerTest.saveWindows(app, "camera-window-frame");
        BrushController.stop();
    }
}
