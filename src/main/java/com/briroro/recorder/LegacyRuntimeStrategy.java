/*
 * Empty RuntimeStrategy marker chosen below Android 6.0 (M).
 */
package com.briroro.recorder;

public class LegacyRuntimeStrategy implements PermissionSourceWrapper.RuntimeStrategy {
}
