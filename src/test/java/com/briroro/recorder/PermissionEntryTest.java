package com.briroro.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.briroro.recorder.components.activities.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PermissionEntryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicReference<List<String>> granted = new AtomicReference<>();
    private final AtomicReference<List<String>> denied = new AtomicReference<>();

    private void requestStorage() {
        PermissionEntry.with(app)
                .request()
                .permissions(Permissions.PermissionGroups.storage)
                .onGranted(granted::set)
                .onDenied(denied::set)
                .execute();
    }

    /** The storage step of the start: already granted, it reports at once without a prompt. */
    @Test
    public void grantedStoragePermissionsReportGrantedWithoutPrompt() {
        shadowOf(app).grantPermissions(Permissions.PermissionGroups.storage);

        requestStorage();

        assertEquals(Arrays.asList(Permissions.PermissionGroups.storage), granted.get());
        assertNull(denied.get());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** Missing permissions open the prompt; a refusal there reports the denied ones after it. */
    @Test
    public void refusedPromptReportsDeniedPermissions() {
        shadowOf(app).denyPermissions(Permissions.PermissionGroups.storage);

        requestStorage();

        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertNotNull(prompt);
        assertEquals(PermissionActivity.class.getName(), prompt.getComponent().getClassName());
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, prompt).create().get();
        activity.onRequestPermissionsResult(1, Permissions.PermissionGroups.storage, new int[]{-1, -1});
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));

        assertNull(granted.get());
        assertEquals(Arrays.asList(Permissions.PermissionGroups.storage), denied.get());
    }

    /** Granted in the prompt: the recheck after it reports every requested permission granted. */
    @Test
    public void grantInPromptReportsGranted() {
        shadowOf(app).denyPermissions(Permissions.PermissionGroups.storage);
        requestStorage();
        Intent prompt = shadowOf(app).getNextStartedActivity();
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, prompt).create().get();

        shadowOf(app).grantPermissions(Permissions.PermissionGroups.storage);
        activity.onRequestPermissionsResult(1, Permissions.PermissionGroups.storage, new int[]{0, 0});
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));

        assertEquals(Arrays.asList(Permissions.PermissionGroups.storage), granted.get());
        assertNull(denied.get());
    }
}
