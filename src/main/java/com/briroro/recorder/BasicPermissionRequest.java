/*
 * Checks a set of permissions once, without prompting the user, and reports the outcome to
 * listeners set through fluent calls. If none is missing, the granted listener runs; otherwise the
 * denied listener gets only the missing ones. permissions() must be called before execute(),
 * because the loop in findDenied iterates the stored array.
 */
package com.briroro.recorder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class BasicPermissionRequest implements PermissionRequest {
    private static final PermissionChecker2 checker = new DefaultPermissionChecker();

    private PermissionSource source;
    private String[] permissions;
    private ActionListener<List<String>> grantedAction;
    private ActionListener<List<String>> deniedAction;

    BasicPermissionRequest(PermissionSource source) {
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
        List<String> denied = findDenied(checker, source, this.permissions);

        if (denied.isEmpty()) {
            notifyGranted();
        } else {
            notifyDenied(denied);
        }
    }

    /**
     * Passes the full requested list, not a filtered one. An exception thrown by the granted
     * listener is caught and turned into a denied call with that same full list; with no granted
     * listener, success is silent.
     */
    private void notifyGranted() {
        if (this.grantedAction != null) {
            List<String> list = Arrays.asList(this.permissions);
            try {
                this.grantedAction.onAction(list);
            } catch (Exception e) {
                // error hander
                if (this.deniedAction != null) {
                    this.deniedAction.onAction(list);
                }
            }
        }
    }

    private void notifyDenied(List<String> deniedList) {
        // A missing denied listener means denials are silently dropped.
        if (this.deniedAction != null) {
            this.deniedAction.onAction(deniedList);
        }
    }

    /**
     * Each permission is checked on its own, so the result is exactly the missing ones in input
     * order; for example, [CAMERA, RECORD_AUDIO] with only camera granted gives [RECORD_AUDIO].
     */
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
}
