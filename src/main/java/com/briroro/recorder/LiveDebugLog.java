/*
 * Logging helpers that prefix the tag with LiveDebugLog_ and the module name.
 */
package com.briroro.recorder;

public class LiveDebugLog {
    public static void logInfo(String module, String message) {
        Logger.info("LiveDebugLog_" + module, message);
    }

    public static void logDebug(String module, String message) {
        Logger.debug("LiveDebugLog_" + module, message);
    }
}
