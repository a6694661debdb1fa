/*
 * Callback contract for reporting info bundles, error messages with causes, and exceptions.
 */
package com.briroro.recorder;

import android.os.Bundle;

public interface ProcessLogger {
    void logInfo(Bundle params);

    void logError(String message, Throwable error);

    void logException(Throwable t);
}
