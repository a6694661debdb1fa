/*
 * Renames a local video chosen from the list. show opens a RenameDialog prefilled with the item's
 * title. On confirm, renameVideo renames the file to the new name plus ".mp4" in the same folder,
 * updates the matching PickerItem, re-keys or removes AppEventStore entries from the old path, and
 * informs MediaFileTable and the listener. The result code selects the toast: a name clash keeps
 * the dialog open, and any other result closes it.
 */
package com.briroro.recorder;

import android.content.Context;
import android.text.TextUtils;

import com.fenix.videoeditor.screenrecorder.R;

import java.io.File;
import java.util.ArrayList;

public class VideoRenamer {
    public interface RenameResultListener {
        /**
         * Receives the list index of the renamed item, so the caller can rebind that row.
         */
        void onRenameSuccess(int position);
    }

    public static void show(Context ctx, PickerItem item,
                            ArrayList<ListItem> items,
                            RenameResultListener listener) {
        showRenameDialog(ctx, item, items, listener);
    }

    private static void showRenameDialog(Context ctx, PickerItem item,
                                  ArrayList<ListItem> items,
                                  RenameResultListener listener) {
        final RenameDialog dialog = new RenameDialog(ctx);
        dialog.setInitialName(item.getTitle());
        dialog.setCallback(new RenameDialog.RenameCallback() {
            @Override
            public void onRename(String newName) {
                int result = renameVideo(item.getPath(), newName, items, listener);
                // A clash leaves the dialog open so the user can try another name.
                if (result == 2) {
                    ToastUtils.showToast(R.string.fenix_rename_video_name_exist);
                } else {
                    if (result == 1) {
                        ToastUtils.showToast(R.string.fenix_rename_video_failed);
                    } else if (result == 0) {
                        ToastUtils.showToast(R.string.fenix_rename_video_success);
                    }
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    // Returns 0 on success, 1 on failure, 2 if the target name already exists.
    private static int renameVideo(String oldPath, String newName,
                                   ArrayList<ListItem> items, RenameResultListener listener) {
        File oldFile = new File(oldPath);
        // Keeping the same name counts as success without touching the disk: for "clip.mp4", the
        // new name "clip" returns 0.
        if (TextUtils.equals(oldFile.getName(), newName + ".mp4")) {
            return 0;
        }
        // The new file always gets the ".mp4" extension, whatever the old extension was.
        String newPath = oldFile.getParent() + File.separator + newName + ".mp4";
        // The clash test only compares against local video paths in the list, not the file system;
        // /v/a.mp4 renamed to "b" returns 2 if the list already holds /v/b.mp4.
        if (containsPath(newPath, items)){
            return 2;
        }
        boolean rc = FileUtils.renameFile(oldPath, newPath);
        if (rc) {
            int position = indexOfPath(oldPath, items);
            if (position != -1) {
                ListItem listItem = items.get(position);
                if (listItem.getType() == ListItem.TYPE_LOCAL_VIDEO) {
                    PickerItem item = (PickerItem) listItem.getData();
                    item.setFileName(newName + ".mp4");
                    item.setTitle(newName);
                    item.setPath(newPath);
                    if (listener != null) {
                        listener.onRenameSuccess(position);
                    }
                    // The three attach_* name entries of the old path are dropped. The first and
                    // last entries are copied to the new path, and then their old-path copies are
                    // removed.
                    Context context = FenixRecorderApplication.getAppContext();
                    AppEventStore.getInstance(context).removeValue(oldPath, "attach_classname_");
                    AppEventStore.getInstance(context).removeValue(oldPath, "attach_pkgname_");
                    AppEventStore.getInstance(context).removeValue(oldPath, "attach_appname_");
                    AppEventStore.getInstance(context).moveValue(oldPath, newPath, "attach_app_first");
                    AppEventStore.getInstance(context).moveValue(oldPath, newPath, "attach_app_last");
                    AppEventStore.getInstance(context).removeValue(oldPath, "attach_app_first");
                    AppEventStore.getInstance(context).removeValue(oldPath, "attach_app_last");
                    MediaFileTable.onVideoRenamed(oldPath, newPath);
                    return 0;
                }
            }
        }
        return 1;
    }

    /**
     * Returns the index of the first local video whose path matches exactly, or -1 when none
     * matches or the list is null.
     */
    private static int indexOfPath(String path, ArrayList<ListItem> items) {
        if (items == null) {
            return -1;
        }
        int position = -1;
        for (int i = 0; i < items.size(); ++i) {
            ListItem listItem = items.get(i);
            if (listItem.getType() == ListItem.TYPE_LOCAL_VIDEO) {
                PickerItem item = (PickerItem) listItem.getData();
                if (TextUtils.equals(path, item.getPath())) {
                    position = i;
                    break;
                }
            }
        }
        return position;
    }

    /**
     * Paths are compared by exact string equality, so a path differing only in letter case counts
     * as a different path.
     */
    private static boolean containsPath(String path, ArrayList<ListItem> items) {
        if (items == null) {
            return false;
        }
        for (ListItem listItem : items) {
            if (listItem.getType() == ListItem.TYPE_LOCAL_VIDEO) {
                PickerItem item = (PickerItem) listItem.getData();
                if (TextUtils.equals(path, item.getPath())) {
                    return true;
                }
            }
        }
        return false;
    }
}
