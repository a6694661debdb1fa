/*
 * Boolean state in an AtomicBoolean whose starting value comes from computeInitialValue, called by
 * the constructor; setValue notifies listeners only when the value actually flips.
 */
package com.briroro.recorder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class ObservableFlag {

    private final List<Listener> listeners = new ArrayList<>(2);
    private final AtomicBoolean state;

    ObservableFlag() {
        state = new AtomicBoolean(computeInitialValue());
    }

    public void setValue(boolean value) {
        // E.g. false then setValue(true) notifies; a second setValue(true) fails the compare and
        // notifies nobody.
        if (state.compareAndSet(!value, value)) {
            for (Listener listener : listeners) {
                listener.onChanged(this);
            }
        }
    }

    public boolean getValue() {
        return state.get();
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Default false; subclasses override it to choose the starting state.
     */
    public boolean computeInitialValue() {
        return false;
    }

    public interface Listener {
        void onChanged(ObservableFlag flag);
    }
}
