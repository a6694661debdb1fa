/*
 * Reports when a theme load starts, fails with a message, or succeeds.
 */
package com.briroro.recorder;

public interface ThemeCallback {
    void onThemeLoadStart();

    void onThemeLoadFailed(String error);

    void onThemeLoadSuccess();
}
