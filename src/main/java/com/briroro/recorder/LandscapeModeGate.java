/*
 * Exposes one shared ObservableFlag that tracks landscape orientation. Callers push orientation
 * changes through the static setter, which writes to the eagerly built instance.
 */
package com.briroro.recorder;

import android.content.res.Configuration;

public class LandscapeModeGate extends ObservableFlag {
    private static volatile LandscapeModeGate instance = new LandscapeModeGate();

    public static LandscapeModeGate getInstance() {
        return instance;
    }

    private LandscapeModeGate() {
    }

    /**
     * True only for Configuration.ORIENTATION_LANDSCAPE. The value starts false until this is called.
     */
    public static void setOrientation(int orientation) {
        // Writes through the static instance, so it works even if getInstance has never been
        // called.
        instance.setValue(orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    @Override
    public boolean computeInitialValue() {
        // The starting value is fixed and never depends on the device.
        return false;
    }
}
