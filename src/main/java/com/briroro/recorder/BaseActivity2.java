package com.briroro.recorder;

/**
 * Base of the plain screens (debug dialogs, new-message reminder): the tracked base activity,
 * named after the screen's class.
 */
public class BaseActivity2 extends BaseTrackedActivity {

    @Override
    public String getPageName() {
        return getClass().getSimpleName();
    }
}
