/*
 * Two-method listener that a dialog calls when it starts or is cancelled.
 */
package com.briroro.recorder;

public interface DialogCallback {
    void onStarted();

    void onCancel();
}
