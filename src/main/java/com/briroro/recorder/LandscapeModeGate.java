package com.briroro.recorder;

public class LandscapeModeGate extends ObservableFlag {
    private static volatile LandscapeModeGate instance = new LandscapeModeGate();

    public static LandscapeModeGate getInstance() {
        return instance;
    }

    private LandscapeModeGate() {
    }

    /**
     * True only for orientation 2. The value starts false until this is called.
     */
    public static void setOrientation(int orientation) {
        instance.setValue(orientation == 2);
    }

    @Override
    public boolean computeInitialValue() {
        return false;
    }
}
