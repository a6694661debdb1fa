/*
 * handleContext has an empty body, so calling it has no effect with any context.
 */
package com.briroro.recorder;

import android.content.Context;

public class ContextHandler {
    private static boolean enabled;

    public void handleContext(Context context) {
    }
}
