/*
 * Combines several flags into one AND: getValue is true only when every member flag is true.
 * Listeners are registered on each member, so they fire on any member change and receive that
 * member, not this composite.
 */
package com.briroro.recorder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CompositeFlag extends ObservableFlag {

    //flag to observe.
    private Set<ObservableFlag> flags;

    public CompositeFlag(ObservableFlag... flag) {
        // Duplicate arguments collapse into one entry; with no arguments the set is empty and
        // getValue returns true.
        flags = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(flag)));
    }

    /**
     * @see ObservableFlag#getValue()
     */
    @Override
    public boolean getValue() {
        for (ObservableFlag flag : flags) {
            if (!flag.getValue()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @see ObservableFlag#addListener(Listener)
     */
    @Override
    public void addListener(Listener listener) {
        for (ObservableFlag flag : flags) {
            flag.addListener(listener);
        }
    }

    /**
     * @see ObservableFlag#removeListener(Listener)
     */
    @Override
    public void removeListener(Listener listener) {
        for (ObservableFlag flag : flags) {
            flag.removeListener(listener);
        }
    }
}
