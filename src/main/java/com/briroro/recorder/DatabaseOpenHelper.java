/*
 * Opens a SQLite database through the platform's SQLiteOpenHelper and passes each lifecycle step
 * to an OpenHelperCallback as a DatabaseWrapper instead of the raw database. A one-slot array
 * holds the current wrapper, and both the helper and its corruption handler read it, so they see
 * the same wrapper. After an upgrade or downgrade the database is closed and opened again, and the
 * callback's onOpen runs only on that second open.
 */
package com.briroro.recorder;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseOpenHelper implements OpenHelper {
    private final FrameDatabaseHelper helper;

    DatabaseOpenHelper(Context context, String name, final OpenHelper.OpenHelperCallback callback) {
        helper = this.createHelper(context, name, callback);
    }

    private FrameDatabaseHelper createHelper(Context context, String name, OpenHelper.OpenHelperCallback callback) {
        // The array is passed into the helper rather than built inside it because the corruption
        // handler is created in the super call, where it can capture only constructor parameters,
        // not fields.
        final DatabaseWrapper[] wrappers = new DatabaseWrapper[1];
        return new FrameDatabaseHelper(context, name, wrappers, callback);
    }

    @Override
    public void setWriteAheadLoggingEnabled(boolean enabled) {
        helper.setWriteAheadLoggingEnabled(enabled);
    }

    @Override
    public Database getDatabase() {
        return helper.getWritableFrameDatabase();
    }

    static class FrameDatabaseHelper extends SQLiteOpenHelper {

        final DatabaseWrapper[] wrappers;
        final OpenHelper.OpenHelperCallback callback;
        //升级或降级之后关闭数据库，再重新打开一次
        private boolean needsRetry;

        FrameDatabaseHelper(Context context, String name, DatabaseWrapper[] wrappers, OpenHelper.OpenHelperCallback callback) {
            super(context, name, null, callback.version, new DatabaseErrorHandler() {
                @Override
                public void onCorruption(SQLiteDatabase dbObj) {
                    // Before the first open, or after close, the slot is empty, and corruption is
                    // then not reported to the callback.
                    DatabaseWrapper d = wrappers[0];
                    if (d != null) {
                        callback.onCorruption(d);
                    }
                }
            });
            this.callback = callback;
            this.wrappers = wrappers;
        }

        synchronized Database getWritableFrameDatabase() {
            // The flag is cleared first because getWritableDatabase runs onConfigure, then
            // onCreate, onUpgrade or onDowngrade, then onOpen, and the upgrade and downgrade steps
            // set it. Example: with a stored version of 3 and a callback.version of 4, onUpgrade
            // runs, the database is closed, and the second call finds version 4 and reaches
            // onOpen.
            needsRetry = false;
            SQLiteDatabase db = super.getWritableDatabase();
            if (needsRetry) {
                close();

                return getWritableFrameDatabase();
            }
            return wrap(db);
        }

        /**
         * Within one open, this returns the same wrapper to onConfigure, onCreate and onOpen.
         */
        DatabaseWrapper wrap(SQLiteDatabase sqLiteDatabase) {
            if (wrappers[0] == null) {
                wrappers[0] = new DatabaseWrapper(sqLiteDatabase);
            }
            return wrappers[0];
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            callback.onCreate(wrap(db));
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            needsRetry = true;
            callback.onUpgrade(wrap(db), oldVersion, newVersion);
        }

        @Override
        public void onConfigure(SQLiteDatabase db) {
            callback.onConfigure(wrap(db));
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            needsRetry = true;
            callback.onDowngrade(wrap(db), oldVersion, newVersion);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            if (!needsRetry) {
                callback.onOpen(wrap(db));
            }
        }

        @Override
        public synchronized void close() {
            super.close();
            // Clearing the slot makes the next open wrap the new SQLiteDatabase instead of reusing
            // a wrapper around the closed one.
            wrappers[0] = null;
        }
    }
}
