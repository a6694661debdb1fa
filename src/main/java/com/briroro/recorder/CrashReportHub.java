/*
 * Forwards throwables, messages and bundles to a fixed set of ProcessLogger reporters, in the
 * order they were given. initialize() must run first, because each report method throws
 * IllegalStateException until it has. Calling initialize() again replaces the whole set.
 */
package com.briroro.recorder;

import android.content.Context;
import android.os.Bundle;

public class CrashReportHub {
    private static boolean initialized;
    private static ProcessLogger[] reporters;

    /**
     * Null entries are dropped by packing the non-null ones into array and then copying the first
     * i into an exact-size array. For example, (a, null, b) leaves reporters holding a and b. A
     * null varargs array leaves an empty set, so later reports do nothing.
     */
    public static synchronized void initialize(final Context context, final ProcessLogger... reporters) {
        context.getApplicationContext();
        CrashReportHub.initialized = true;
        ProcessLogger[] array = null;
        int i = 0;
        if (reporters != null) {
            array = new ProcessLogger[reporters.length];
            int num = 0;
            ProcessLogger[] candidates;
            for (int length = (candidates = reporters).length, j = 0; j < length; ++j) {
                final ProcessLogger processLogger = candidates[j];
                if (processLogger != null) {
                    array[num++] = processLogger;
                }
            }
            i = num;
        }
        // Sized to the non-null count, so the report loops never meet a null element.
        CrashReportHub.reporters = new ProcessLogger[i];
        if (i > 0) {
            System.arraycopy(array, 0, CrashReportHub.reporters, 0, i);
        }
    }
    
    private static synchronized void checkInitialized() {
        if (!CrashReportHub.initialized) {
            throw new IllegalStateException("init() Not called before call this method");
        }
    }
    
    /**
     * Calls logException on each reporter in turn. An exception thrown by one reporter stops the
     * ones after it.
     */
    public static void reportThrowable(final Throwable t) {
        checkInitialized();
        ProcessLogger[] reporters;
        for (int length = (reporters = CrashReportHub.reporters).length, i = 0; i < length; ++i) {
            reporters[i].logException(t);
        }
    }
    
    public static void reportMessage(final String s, final Throwable t) {
        checkInitialized();
        ProcessLogger[] reporters;
        for (int length = (reporters = CrashReportHub.reporters).length, i = 0; i < length; ++i) {
            reporters[i].logError(s, t);
        }
    }
    
    public static void reportBundle(final Bundle bundle) {
        checkInitialized();
        ProcessLogger[] reporters;
        for (int length = (reporters = CrashReportHub.reporters).length, i = 0; i < length; ++i) {
            reporters[i].logInfo(bundle);
        }
    }
}
