/*
 * Settings row with a switch, holding checked, loading and locked flags and a switch listener
 * beside the base row state.
 */
package com.briroro.recorder;

import com.briroro.recorder.base.ui.FenixSwitchButton;

public class SwitchListItem extends LiveSettingItem {

    private boolean checked;
    private boolean loading;
    private boolean locked;
    private FenixSwitchButton.OnCheckedChangeListener switchListener;

    public SwitchListItem(int type) {
        // Switch rows default to a span of 3, so their viewType is 3.
        this(type, 3);
    }

    public SwitchListItem(int type, int span) {
        super(type, span);
    }

    public boolean isChecked() {
        return checked;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLocked() {
        return locked;
    }

    public FenixSwitchButton.OnCheckedChangeListener getSwitchListener() {
        return switchListener;
    }

}
