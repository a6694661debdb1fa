/*
 * Boolean constants: DEBUG_MODE equals DISABLED, which is false, and RELEASE_MODE equals ENABLED,
 * which is true.
 */
package com.briroro.recorder;

/**
 * Global flags for debug
 */
public final class DebugFlags {
    public static final Boolean DISABLED = false;
    public static final Boolean ENABLED = true;

    public static final Boolean DEBUG_MODE = DISABLED;
    public static final Boolean RELEASE_MODE = ENABLED;
}
