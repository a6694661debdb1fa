package com.briroro.recorder;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Calls registered listeners on the main thread, each at its own interval, until a listener
 * returns true from onTick or is unregistered.
 */
public class TickDispatcher {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<TickListener> listeners = new ArrayList<>();

    public abstract static class TickListener {
        private final long interval;
        private final long delay;
        private Runnable runnable;
        private int count;

        public TickListener(long interval, long delay) {
            this.interval = interval;
            this.delay = delay;
        }

        /**
         * @return true to stop ticking
         */
        public abstract boolean onTick(Object tick);
    }

    public void register(final TickListener listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
        listener.runnable = new Runnable() {
            @Override
            public void run() {
                if (!listeners.contains(listener)) {
                    return;
                }
                if (listener.onTick(listener.count++)) {
                    unregister(listener);
                } else {
                    handler.postDelayed(this, listener.interval);
                }
            }
        };
        handler.postDelayed(listener.runnable, listener.delay);
    }

    public void unregister(TickListener listener) {
        listeners.remove(listener);
        if (listener.runnable != null) {
            handler.removeCallbacks(listener.runnable);
            listener.runnable = null;
        }
    }
}
