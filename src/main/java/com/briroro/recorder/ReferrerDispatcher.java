/*
 * Singleton that routes an install referrer string to the first registered ReferrerHandler whose
 * canHandle accepts it, so registration order sets priority. Handlers are added through addHandler
 * and there is no way to remove them.
 */
package com.briroro.recorder;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ReferrerDispatcher {
    private volatile static ReferrerDispatcher instance;
    private List<ReferrerHandler> handlers = new ArrayList<>(2);

    /**
     * Double-checked locking on a volatile field; the fast path skips the lock once the instance
     * exists.
     */
    public static ReferrerDispatcher getInstance() {
        if (null != instance) {
            return instance;
        }
        synchronized (ReferrerDispatcher.class) {
            if (null == instance) {
                instance = new ReferrerDispatcher();
            }
        }
        return instance;
    }

    public void addHandler(ReferrerHandler handler) {
        if (this.handlers == null) {
            this.handlers = new ArrayList<>(2);
        }
        handlers.add(handler);
    }

    public void dispatch(Context context, String referrer) {
        if (TextUtils.isEmpty(referrer)) {
            return;
        }

        // Handlers see the trimmed referrer; null or empty input returns before any handler runs.
        referrer = referrer.trim();
        for (ReferrerHandler handler : handlers) {
            if (handler.canHandle(referrer)) {
                handler.handle(context, referrer);
                // Stops at the first match; registering a CompositeReferrerHandler fans one
                // referrer out to several handlers.
                break;
            }
        }
    }
}
