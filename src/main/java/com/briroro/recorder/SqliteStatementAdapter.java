/*
 * Wraps an Android SQLiteStatement: the statement is handed to the base binder, and update/delete
 * and insert execution are forwarded straight to it.
 */
package com.briroro.recorder;

import android.database.sqlite.SQLiteStatement;

class SqliteStatementAdapter extends SqlStatementBinder implements ClipProperties {
    private final SQLiteStatement statement;

    SqliteStatementAdapter(SQLiteStatement create) {
        super(create);
        this.statement = create;
    }

    @Override
    public int executeUpdateDelete() {
        return this.statement.executeUpdateDelete();
    }

    @Override
    public long executeInsert() {
        return this.statement.executeInsert();
    }
}
