package com.briroro.recorder;

public class PortraitModeGate extends ObservableFlag {
    private static volatile PortraitModeGate instance = new PortraitModeGate();

    public static PortraitModeGate getInstance() {
        return instance;
    }

    private PortraitModeGate() {
    }

    /**
     * True only for orientation 1. The value starts true until this is called.
     */
    public static void setOrientation(int orientation) {
        instance.setValue(orientation == 1);
    }

    @Override
    public boolean computeInitialValue() {
        return true;
    }
}
