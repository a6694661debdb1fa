/*
 * Hands out one AdMediator per AdPlacement. Each is created on first request with the application
 * context and cached in a static map. All access runs under one lock, and the first call also
 * creates the single AdLifecycleTrigger, so each new mediator is registered with it and receives
 * the current network state.
 */
package com.briroro.recorder;

import android.content.Context;

import java.util.HashMap;

public class AdMediatorRegistry {

    private static final Object lock = new Object();
    private static HashMap<AdPlacement, AdMediator> mediators = new HashMap<>();
    private static AdLifecycleTrigger triggerInstance;

    public static AdMediator getAdMediator(Context context, AdPlacement placement) {

        synchronized (lock) {
            if (triggerInstance == null) {
                triggerInstance = new AdLifecycleTrigger(context.getApplicationContext());
            }

            if (mediators.containsKey(placement)) {
                return mediators.get(placement);
            }

            Logger.log("AdMediator", "getAdMediator " + "Create Mediator for Placement: " + placement.getPlacementKey());

            Context appContext = context.getApplicationContext();

            AdMediator mediator = new AdMediator(appContext, placement);
            mediators.put(placement, mediator);

            // Registering with the trigger is what lets the mediator receive lifecycle and network
            // calls.
            triggerInstance.addMediator(mediator);

            return mediator;
        }
    }
}
