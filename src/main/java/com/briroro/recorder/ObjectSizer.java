/*
 * Turns a value into an int. It borrows a ClipProperties from ComponentProvider, lets the subclass
 * fill it through writeTo, and returns the result of executeUpdateDelete. Subclasses supply
 * writeTo and getComponentName.
 */
package com.briroro.recorder;

public abstract class ObjectSizer<T> extends ComponentProvider {

    public ObjectSizer(ComponentFactory factory) {
        super(factory);
    }

    protected abstract void writeTo(ClipProperties ob, T value);

    public final int sizeOf(T value) {

        int result;
        ClipProperties buf = this.acquire();

        try {
            this.writeTo(buf, value);
            result = buf.executeUpdateDelete();
        } finally {
            // Released in finally, so the borrowed buffer goes back even when writeTo or
            // executeUpdateDelete throws.
            this.release(buf);
        }
        return result;
    }

    public final int sizeOfAll(T[] values) {

        int result = 0;
        // One buffer is reused for every value and the results are summed; an empty array still
        // acquires and releases it and returns 0.
        ClipProperties buf = this.acquire();
        try {
            for (T value : values) {
                this.writeTo(buf, value);
                result += buf.executeUpdateDelete();
            }
        } finally {
            this.release(buf);
        }
        return result;
    }

    @Override
    protected abstract String getComponentName();
}
