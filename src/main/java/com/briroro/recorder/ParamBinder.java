/*
 * Interface for binding typed values, or null, to numbered columns, and releasing them through
 * Closeable.
 */
package com.briroro.recorder;

import java.io.Closeable;

public interface ParamBinder extends Closeable {
    void bindNull(int col);

    void bindDouble(int col, double val);

    void bindLong(int col, long val);

    void bindString(int col, String val);

    void bindBlob(int col, byte[] val);
}
