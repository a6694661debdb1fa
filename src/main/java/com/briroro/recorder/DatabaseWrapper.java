package com.briroro.recorder;

import android.database.sqlite.SQLiteDatabase;

/**
 * The Database over one SQLiteDatabase connection; DatabaseOpenHelper keeps one per open connection.
 */
class DatabaseWrapper implements Database {
    final SQLiteDatabase delegate;

    DatabaseWrapper(SQLiteDatabase delegate) {
        this.delegate = delegate;
    }
}
