package com.briroro.recorder;

import android.content.Context;
import android.widget.ListPopupWindow;

/** The drop-down list of folders (or filters) shown under a picker's folder button. */
public class FolderPopupWindow extends ListPopupWindow {

    public FolderPopupWindow(Context context) {
        super(context);
    }

    public void setGravity(int gravity) {
        setDropDownGravity(gravity);
    }
}
