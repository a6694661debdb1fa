package com.briroro.recorder.components.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.briroro.recorder.AppSettings;
import com.briroro.recorder.AppStart;
import com.briroro.recorder.ContentServerStub;
import com.briroro.recorder.LibraryTestSupport;
import com.briroro.recorder.PackageUtils;
import com.briroro.recorder.PermissionChecker;
import com.briroro.recorder.Permissions;
import com.briroro.recorder.base.ui.FenixTabLayout;
import com.fenix.videoeditor.screenrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: the Application's periodic workers, the update prompt when the backend offers a newer
 * version, the splash steps reaching Home with its four
 * tabs and record button, and the Tools tab opening each of its six tools.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void applicationSchedulesItsTwoReportWorkers() throws Exception {
        for (String name : new String[] {"pastaReportRequest", "fReportWorkRequest"}) {
            List<WorkInfo> works = WorkManager.getInstance().getWorkInfosForUniqueWork(name).get();
            assertEquals(name, 1, works.size());
            assertFalse(works.get(0).getState().isFinished());
        }
    }

    @Test
    public void newerVersionOnTheBackendPromptsAnUpdateAtTheStart() throws Exception {
        // the update check asks once a process: start from, and leave, a fresh one
        Field instance = PermissionChecker.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        try (ContentServerStub server = new ContentServerStub()) {
            server.latestVersionCode = 2;
            System.setProperty("fenix.update.base", server.baseUrl());
            Robolectric.buildActivity(SplashActivity.class).setup();
            LibraryTestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(app.getString(R.string.fenix_update), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        } finally {
            System.clearProperty("fenix.update.base");
            instance.set(null, null);
        }
    }

    @Test
    public void splashStepsReachHomeWithItsTabsAndRecordButton() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        // a later start of the same version
        AppSettings.getInstance(app).setFirstLaunchDone();
        AppSettings.getInstance(app).setLaunchVersionCode(PackageUtils.getVersionCode(app));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        List<String> screens = new ArrayList<>();
        Intent homeIntent = null;
        for (Intent next = AppStart.nextStarted(app); next != null; next = AppStart.nextStarted(app)) {
            homeIntent = next;
            screens.add(next.getComponent().getShortClassName().replaceAll(".*\\.", ""));
            if (!next.getComponent().getClassName().equals(HomeActivity.class.getName())) {
                // The user answers each guide with Back.
                Activity guide = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    dialog.cancel();
                } else {
                    guide.onBackPressed();
                }
                try {
                    shadowOf(splash).receiveResult(next, Activity.RESULT_CANCELED, null);
                } catch (RuntimeException notForResult) {
                    // the guide reports through its own callback
                }
            }
        }
        assertEquals("[WindowPermissionAppLaunchGuideActivity, RequestNotiAccessPermissionActivity, HomeActivity]",
                screens.toString());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();
        FenixTabLayout tabs = home.findViewById(R.id.fenix_home_tab_bar);
        assertEquals(4, tabs.getTabCount());
        assertEquals(View.VISIBLE, home.findViewById(R.id.fenix_home_recorder_button).getVisibility());
    }

    @Test
    public void toolsTabOpensEachTool() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = home.findViewById(R.id.tools_recycle_view);
        assertEquals(6, grid.getAdapter().getItemCount());
        List<String> opened = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            while (shadowOf(app).getNextStartedActivity() != null) {
                // screens started before this click
            }
            grid.findViewHolderForAdapterPosition(i).itemView.performClick();
            Intent next = AppStart.nextStarted(app);
            opened.add(next == null ? null : next.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        }
        assertEquals("[NewMediaPickerActivity, NewMediaPickerActivity, MediaPickerActivity, WiFiTransActivity, "
                + "MediaPickerActivity, MediaPickerActivity]", opened.toString());
    }

    /** Storage denied: Home's videos tab offers Allow, which asks for storage; once allowed, the tab lists again. */
    @Test
    public void storageDeniedHomeOffersAllowThatAsksForStorage() throws Exception {
        shadowOf(app).denyPermissions(Permissions.PermissionGroups.storage);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView allow = home.findViewById(R.id.no_permission_function_btn);
        assertTrue(allow.isShown() && allow.getWidth() > 0);
        assertEquals(app.getString(R.string.fenix_no_permission_allow), allow.getText().toString());
        shadowOf(app).clearNextStartedActivities();

        allow.performClick();
        Intent prompt = AppStart.nextStarted(app);
        assertEquals(PermissionActivity.class.getName(), prompt.getComponent().getClassName());
        PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class, prompt).create().get();
        shadowOf(app).grantPermissions(Permissions.PermissionGroups.storage);
        asking.onRequestPermissionsResult(1, Permissions.PermissionGroups.storage, new int[] {0, 0});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(allow.isShown());
    }
}
