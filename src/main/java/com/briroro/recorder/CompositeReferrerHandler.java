/*
 * Groups ReferrerHandlers in insertion order: canHandle is true when any member accepts the
 * referrer, and handle passes it to every member without checking that member's canHandle.
 */
package com.briroro.recorder;

import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;

public class CompositeReferrerHandler implements ReferrerHandler {

    /**
     * LinkedHashSet keeps the add order and ignores a handler that is already present.
     */
    private Set<ReferrerHandler> handlers;

    public CompositeReferrerHandler() {
        handlers = new LinkedHashSet<>();
    }

    public void addHandler(ReferrerHandler handler) {
        handlers.add(handler);
    }

    @Override
    public boolean canHandle(String referrer) {
        for (ReferrerHandler handler : handlers) {
            if (handler.canHandle(referrer)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void handle(Context context, String referrer) {
        for (ReferrerHandler handler : handlers) {
            handler.handle(context, referrer);
        }
    }
}
