package com.briroro.recorder;

import java.util.concurrent.CopyOnWriteArrayList;

/** Hands each message of the live message channel to the listeners registered here. */
public class LiveMessageCenter {
    public interface Listener {
        void onMessage(LiveMessage message);
    }

    private static final LiveMessageCenter INSTANCE = new LiveMessageCenter();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    public static LiveMessageCenter getInstance() {
        return INSTANCE;
    }

    public void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void dispatch(LiveMessage message) {
        for (Listener listener : listeners) {
            listener.onMessage(message);
        }
    }
}
