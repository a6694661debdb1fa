/*
 * Empty RuntimeStrategy marker chosen on Android 6.0 (M) and later.
 */
package com.briroro.recorder;

public class ModernRuntimeStrategy implements PermissionSourceWrapper.RuntimeStrategy {
}
