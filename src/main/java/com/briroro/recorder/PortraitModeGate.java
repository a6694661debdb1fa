package com.briroro.recorder;

import android.content.res.Configuration;

public class PortraitModeGate extends ObservableFlag {
    private static volatile PortraitModeGate instance = new PortraitModeGate();

    public static PortraitModeGate getInstance() {
        return instance;
    }

    private PortraitModeGate() {
    }

    /**
     * True only for Configuration.ORIENTATION_PORTRAIT. The value starts true until this is called.
     */
    public static void setOrientation(int orientation) {
        instance.setValue(orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    @Override
    public boolean computeInitialValue() {
        return true;
    }
}
