/*
 * Hands out components that the factory builds from a name the subclass supplies. One cached
 * instance goes to whichever caller wins the in-use flag, and every other caller gets a fresh one
 * while it is held. Each acquire of the cached instance needs a matching release before another
 * caller can get it again.
 */
package com.briroro.recorder;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ComponentProvider {
    private final ComponentFactory factory;
    private volatile ClipProperties cachedComponent;
    private final AtomicBoolean inUse = new AtomicBoolean(false);

    public ComponentProvider(ComponentFactory factory) {
        this.factory = factory;
    }

    protected void reset() {
        factory.reset();
    }

    private ClipProperties createComponent() {
        String componentName = getComponentName();
        return factory.create(componentName);
    }

    private ClipProperties obtainComponent(boolean shouldCache) {
        ClipProperties result;
        if (shouldCache) {
            if (cachedComponent == null) {
                cachedComponent = createComponent();
            }
            result = cachedComponent;
        } else {
            result = createComponent();
        }
        return result;
    }

    /**
     * Resets the factory on every call. compareAndSet succeeds only while the flag is false, so
     * the first caller gets the lazily built cached component and later callers get new ones until
     * release.
     */
    public ClipProperties acquire() {
        reset();
        return obtainComponent(inUse.compareAndSet(false, true));
    }

    /**
     * Only the cached instance clears the flag; releasing a fresh component changes nothing.
     */
    public void release(ClipProperties component) {
        if (component == cachedComponent) {
            inUse.set(false);
        }
    }

    protected abstract String getComponentName();
    
}
