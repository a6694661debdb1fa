package com.briroro.recorder;

/**
 * A compiled statement: ParamBinder's bindings, then executed as an update/delete or an insert.
 */
public interface ClipProperties extends ParamBinder {
    int executeUpdateDelete();
    long executeInsert();
}
