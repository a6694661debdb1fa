/*
 * Base for single-row inserts. A subclass binds one item into a ClipProperties obtained from
 * ComponentProvider, and the finally block releases the statement even when bind or the insert
 * throws.
 */
package com.briroro.recorder;

public abstract class StatementTask<T> extends ComponentProvider {

    public StatementTask(ComponentFactory factory) {
        super(factory);
    }

    public final void execute(T item) {
        ClipProperties statement = acquire();
        try {
            bind(statement, item);
            statement.executeInsert();
        } finally {
            release(statement);
        }
    }

    /**
     * Returns the executeInsert result, which execute discards.
     */
    public final long executeForId(T item) {
        ClipProperties statement = acquire();
        try {
            bind(statement, item);
            return statement.executeInsert();
        } finally {
            release(statement);
        }
    }

    protected abstract void bind(ClipProperties statement, T item);
}
