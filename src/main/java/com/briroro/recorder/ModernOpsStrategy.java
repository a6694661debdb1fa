/*
 * Empty OpsStrategy marker chosen on Android 8.0 (O) and later.
 */
package com.briroro.recorder;

public class ModernOpsStrategy implements PermissionSourceWrapper.OpsStrategy {
}
