package com.briroro.recorder;

import android.content.ActivityNotFoundException;
import android.content.Context;

/** Runs a handler chain for the dispatcher; a link no app can open is logged, not thrown. */
public class ChainRunner implements ReferrerHandler {
    private final ReferrerHandler chain;

    public ChainRunner(ReferrerHandler chain) {
        this.chain = chain;
    }

    @Override
    public boolean canHandle(String referrer) {
        return chain.canHandle(referrer);
    }

    @Override
    public void handle(Context context, String referrer) {
        try {
            chain.handle(context, referrer);
        } catch (ActivityNotFoundException e) {
            Logger.warn("ChainRunner", "no activity for " + referrer + ": " + e);
        }
    }
}
