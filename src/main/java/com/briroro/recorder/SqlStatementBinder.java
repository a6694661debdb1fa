/*
 * Passes each ParamBinder call straight to the wrapped SQLiteProgram, so code written against
 * ParamBinder can bind SQLite statement arguments. Indexes follow SQLiteProgram, which counts from
 * 1. Close releases the statement, so binding has to happen before close is called.
 */
package com.briroro.recorder;

import android.database.sqlite.SQLiteProgram;

class SqlStatementBinder implements ParamBinder {
    private final SQLiteProgram statement;

    SqlStatementBinder(SQLiteProgram statement) {
        this.statement = statement;
    }

    @Override
    public void bindNull(int index) {
        statement.bindNull(index);
    }

    @Override
    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    @Override
    public void bindDouble(int index, double value) {
        statement.bindDouble(index, value);
    }

    @Override
    public void bindString(int index, String value) {
        // SQLiteProgram rejects a null string, so null values go through bindNull instead.
        statement.bindString(index, value);
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        statement.bindBlob(index, value);
    }

    @Override
    public void close() {
        statement.close();
    }
}
