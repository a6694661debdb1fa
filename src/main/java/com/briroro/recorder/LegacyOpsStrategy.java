/*
 * Empty OpsStrategy marker chosen below Android 8.0 (O).
 */
package com.briroro.recorder;

public class LegacyOpsStrategy implements PermissionSourceWrapper.OpsStrategy {
}
