/*
 * Requests permissions interactively. It finds which requested permissions are missing and may
 * first show a rationale, then launches PermissionActivity for the missing ones. When called back,
 * it re-checks the full set and notifies the granted or denied listener. The missing list is kept
 * in requestPermissions between execute() and proceed(), so proceed() must follow execute(). The
 * default rationale listener shows nothing and proceeds at once.
 */
package com.briroro.recorder;

import android.content.Context;
import android.util.Log;

import com.briroro.recorder.components.activities.PermissionActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class FullPermissionRequest implements
        PermissionActivity.Callback, ContinueCallback, PermissionRequest {
    /**
     * Handler used only for the delayed re-check in retryAfterDelay.
     */
    private static final MainHandler handler = new MainHandler();
    private static final PermissionChecker2 checker = new DefaultPermissionChecker();

    private PermissionSource source;
    private String[] permissions;
    private ActionListener<List<String>> grantedAction;
    private ActionListener<List<String>> deniedAction;
    /**
     * The default rationale calls proceed() straight away; this class has no setter to replace it.
     */
    private RationaleListener<List<String>> rationaleListener = new RationaleListener<List<String>>() {
        @Override
        public void showRationale(Context context, List<String> perms, ContinueCallback callback) {
            callback.proceed();
        }
    };

    /**
     * Permissions still missing at execute() time; this subset, not the full list, is what
     * PermissionActivity is asked to request.
     */
    private String[] requestPermissions;

    FullPermissionRequest(PermissionSource source) {
        this.source = source;
    }

    @Override
    public PermissionRequest permissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    @Override
    public PermissionRequest onGranted(ActionListener<List<String>> listener) {
        this.grantedAction = listener;
        return this;
    }

    @Override
    public PermissionRequest onDenied(ActionListener<List<String>> listener) {
        this.deniedAction = listener;
        return this;
    }

    @Override
    public void execute() {
        List<String> permList = findDenied(checker, source, this.permissions);
        this.requestPermissions = permList.toArray(new String[permList.size()]);

        if (this.requestPermissions.length > 0) {
            List<String> rationaleList = findGranted(this.source, this.requestPermissions);
            // The rationale step runs when at least one of the missing permissions is reported
            // granted by source.isGranted.
            if (rationaleList.size() > 0) {
                this.rationaleListener.showRationale(this.source.getContext(), rationaleList, this);
            } else {
                proceed();
            }
        } else {
            // Nothing missing: notify at once without launching any activity.
            checkAndNotify();
        }
    }

    @Override
    public void proceed() {
        // Passes this object as the activity's callback, so the activity's result comes back to
        // this request.
        PermissionActivity.launch(this.source.getContext(), this.requestPermissions, this);
    }

    @Override
    public void retryAfterDelay() {
        // Re-checks all originally requested permissions 100 ms later on the handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkAndNotify();
            }
        }, 100L);
    }

    private void checkAndNotify() {
        // Checks the full original list, not requestPermissions, so a permission that was granted
        // before execute() but lost since is also reported as denied.
        List<String> deniedList = findDenied(checker, source, this.permissions);
        if (deniedList.isEmpty()) {
            notifyGranted();
        } else {
            notifyDenied(deniedList);
        }
    }

    /**
     * An exception from the granted listener is logged, then reported to the denied listener with
     * the full requested list.
     */
    private void notifyGranted() {
        if (this.grantedAction != null) {
            List<String> list = Arrays.asList(this.permissions);
            try {
                this.grantedAction.onAction(list);
            } catch (Exception e) {
                Log.e("AndPermission", "Please check the onGranted() method body for bugs.", e);
                // error hander
                if (this.deniedAction != null) {
                    this.deniedAction.onAction(list);
                }
            }
        }
    }

    private void notifyDenied(List<String> deniedList) {
        if (this.deniedAction != null) {
            this.deniedAction.onAction(deniedList);
        }
    }

    private static List<String> findDenied(PermissionChecker2 checker, PermissionSource source, String... permissions) {
        List<String> permList = new ArrayList<>(1);
        for (String p : permissions) {
            boolean e = checker.hasPermissions(source.getContext(), p);
            if (!e) {
                permList.add(p);
            }
        }
        return permList;
    }

    /**
     * Collects the permissions that source.isGranted reports as granted, in input order.
     */
    private static List<String> findGranted(PermissionSource source, String[] permissions) {
        List<String> permList = new ArrayList<>(1);
        for (String p : permissions) {
            boolean e = source.isGranted(p);
            if (e) {
                permList.add(p);
            }
        }
        return permList;
    }
}
