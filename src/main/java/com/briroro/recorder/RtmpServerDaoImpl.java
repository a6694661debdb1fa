/*
 * Implements RtmpServerDao over a Room table named rtmp using prebuilt statement adapters. The
 * constructor creates one adapter each for insert, delete and update, binding RtmpServer getters
 * to the statement's placeholders. insert, delete and update each run their adapter inside a
 * transaction that commits only if the adapter returns without throwing. loadAll returns LiveData
 * whose query reruns whenever Room's invalidation tracker reports a change to the rtmp table.
 */
package com.briroro.recorder;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class RtmpServerDaoImpl implements RtmpServerDao {
    private final RoomDatabase database;

    private final EntityInsertionAdapter __insertionAdapterOfRtmpServer;

    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfRtmpServer;

    private final EntityDeletionOrUpdateAdapter __updateAdapterOfRtmpServer;

    public RtmpServerDaoImpl( final RoomDatabase database) {
        this.database = database;
        this.__insertionAdapterOfRtmpServer = new EntityInsertionAdapter<RtmpServer>(database) {
            @Override
            public void bind(final SupportSQLiteStatement stmt,
                             final RtmpServer value) {
                // Placeholders 1 to 6 follow the column list in createQuery, so reordering either
                // side means reordering both.
                stmt.bindLong(1, value.getSid());
                stmt.bindLong(2, value.getCustomNameId());
                // Null strings go through bindNull because Android's bindString rejects null; the
                // same pattern repeats for every text column here and in the update adapter.
                if (value.getServerUrl() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getServerUrl());
                }
                if (value.getPassword() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getPassword());
                }
                if (value.getName() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getName());
                }
                stmt.bindLong(6, value.getState());
            }

            @Override
            public String createQuery() {
                // nullif turns a sid of 0 into NULL, so a server still holding the default sid
                // leaves key assignment to the table; OR REPLACE replaces a row with a clashing
                // key instead of failing the insert.
                return "INSERT OR REPLACE INTO `rtmp`(`sid`,`customNameId`,`serverUrl`,`password`,`name`,`state`) VALUES (nullif(?, 0),?,?,?,?,?)";
            }
        };
        this.__deletionAdapterOfRtmpServer = new EntityDeletionOrUpdateAdapter<RtmpServer>(database) {
            @Override
            public void bind(SupportSQLiteStatement stmt, RtmpServer value) {
                // Deletion matches on sid alone, so the other fields of the passed server do not
                // matter.
                stmt.bindLong(1, value.getSid());
            }

            @Override
            public String createQuery() {
                return "DELETE FROM `rtmp` WHERE `sid` = ?";
            }
        };
        this.__updateAdapterOfRtmpServer = new EntityDeletionOrUpdateAdapter<RtmpServer>(database) {
            @Override
            public void bind(SupportSQLiteStatement stmt, RtmpServer value) {
                stmt.bindLong(1, value.getSid());
                stmt.bindLong(2, value.getCustomNameId());
                if (value.getServerUrl() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getServerUrl());
                }
                if (value.getPassword() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getPassword());
                }
                if (value.getName() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getName());
                }
                stmt.bindLong(6, value.getState());
                // Placeholder 7 is the WHERE sid and gets the same value as placeholder 1, so a
                // row's key never changes through update.
                stmt.bindLong(7, value.getSid());
            }

            @Override
            public String createQuery() {
                // OR ABORT makes a constraint conflict throw, which skips setTransactionSuccessful
                // in update and rolls back the whole batch.
                return "UPDATE OR ABORT `rtmp` SET `sid` = ?,`customNameId` = ?,`serverUrl` = ?,`password` = ?,`name` = ?,`state` = ? WHERE `sid` = ?";
            }
        };
    }

    @Override
    public long insert(final RtmpServer server) {
        // setTransactionSuccessful is reached only when the adapter returns normally;
        // endTransaction in finally then commits, or rolls back if an exception skipped that call.
        this.database.beginTransaction();
        try {
            // Returns the row id SQLite reports for the inserted row.
            long _result = this.__insertionAdapterOfRtmpServer.insertAndReturnId(server);
            this.database.setTransactionSuccessful();
            return _result;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public int delete(final RtmpServer server) {
        int _total = 0;
        this.database.beginTransaction();
        try {
            // handle returns the number of rows removed, which is 0 when no row has this sid.
            _total +=__deletionAdapterOfRtmpServer.handle(server);
            this.database.setTransactionSuccessful();
            return _total;
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void update(final RtmpServer... servers) {
        this.database.beginTransaction();
        try {
            // All servers are updated in one transaction, so a failure on any of them undoes the
            // rest; an empty array changes nothing.
            this.__updateAdapterOfRtmpServer.handleMultiple(servers);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public LiveData<List<RtmpServer>> loadAll() {
        final String _sql = "SELECT * FROM rtmp";
        // The statement is acquired once per loadAll call, reused by every recompute, and released
        // in finalize.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return new ComputableLiveData<List<RtmpServer>>() {
            private InvalidationTracker.Observer _observer;

            @Override
            protected List<RtmpServer> compute() {
                // The table observer is added on the first compute, so it is registered only once
                // this LiveData is actually computed; later changes to rtmp call invalidate, which
                // triggers another compute.
                if (_observer == null) {
                    _observer = new InvalidationTracker.Observer("rtmp") {
                        @Override
                        public void onInvalidated(Set<String> tables) {
                            invalidate();
                        }
                    };
                    database.getInvalidationTracker().addObserver(_observer);
                }
                final Cursor _cursor = database.query(_statement);
                try {
                    // Columns are looked up by name, so SELECT * works whatever the table's column
                    // order.
                    final int _cursorIndexOfSid = _cursor.getColumnIndexOrThrow("sid");
                    final int _cursorIndexOfCustomNameId = _cursor.getColumnIndexOrThrow("customNameId");
                    final int _cursorIndexOfServerUrl = _cursor.getColumnIndexOrThrow("serverUrl");
                    final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
                    final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                    final int _cursorIndexOfState = _cursor.getColumnIndexOrThrow("state");
                    // Each row maps to a fresh RtmpServer; a NULL text column becomes a null
                    // field, not the empty-string default.
                    final List<RtmpServer> _result = new ArrayList<RtmpServer>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final RtmpServer _item;
                        _item = new RtmpServer();
                        _item.setSid(_cursor.getInt(_cursorIndexOfSid));
                        _item.setCustomNameId(_cursor.getInt(_cursorIndexOfCustomNameId));
                        final String _tmpServerUrl;
                        _tmpServerUrl = _cursor.getString(_cursorIndexOfServerUrl);
                        _item.setServerUrl(_tmpServerUrl);
                        final String _tmpPassword;
                        _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
                        _item.setPassword(_tmpPassword);
                        final String _tmpName;
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                        _item.setName(_tmpName);
                        _item.setState(_cursor.getInt(_cursorIndexOfState));
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Closing in finally releases the cursor even if mapping a row throws.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                _statement.release();
            }
        }.getLiveData();
    }
}
