/*
 * Contract for referrer consumers; ReferrerDispatcher calls canHandle and only then handle.
 */
package com.briroro.recorder;

import android.content.Context;

public interface ReferrerHandler {
    boolean canHandle(String referrer);

    void handle(Context context, String referrer);
}
