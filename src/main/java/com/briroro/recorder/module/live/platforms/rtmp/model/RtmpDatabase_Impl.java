/*
 * Implements the Room database behind the rtmp table. createOpenHelper wires a RoomOpenHelper
 * delegate that creates, drops and checks the schema when SQLite opens the file. The invalidation
 * tracker watches rtmp so its observers hear of writes. serverInfoDao lazily builds one
 * RtmpServerDaoImpl bound to this database.
 */
package com.briroro.recorder.module.live.platforms.rtmp.model;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.briroro.recorder.RtmpServerDao;
import com.briroro.recorder.RtmpServerDaoImpl;

import java.util.HashMap;
import java.util.HashSet;

public class RtmpDatabase_Impl extends RtmpDatabase {
  /**
   * Volatile so the unlocked read in serverInfoDao sees a fully built DAO.
   */
  private volatile RtmpServerDao _rtmpServerDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1; RoomOpenHelper compares the hash strings given after the delegate with the
    // one stored in room_master_table to catch a file whose schema does not match this code.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Types and nullability here must agree with validateMigration: sid is an autoincrement
        // key, customNameId and state are non-null integers, and the three text columns may be
        // null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `rtmp` (`sid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `customNameId` INTEGER NOT NULL, `serverUrl` TEXT, `password` TEXT, `name` TEXT, `state` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 stores the schema hash that RoomOpenHelper reads back on later opens.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"73e8ea66e5aa91b450177fe3e3e45ed5\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `rtmp`");
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Hands the open database to the base class and sets up change tracking before any
        // registered callback sees it.
        mDatabase = _db;
        RtmpDatabase_Impl.this.internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void validateMigration(SupportSQLiteDatabase _db) {
        // After a migration, builds the expected shape of rtmp (name, type, not-null flag,
        // primary-key position) and compares it with the table actually in the file; any
        // difference, such as a missing column or changed nullability, throws with both
        // descriptions.
        final HashMap<String, TableInfo.Column> _columnsRtmp = new HashMap<String, TableInfo.Column>(6);
        _columnsRtmp.put("sid", new TableInfo.Column("sid", "INTEGER", true, 1));
        _columnsRtmp.put("customNameId", new TableInfo.Column("customNameId", "INTEGER", true, 0));
        _columnsRtmp.put("serverUrl", new TableInfo.Column("serverUrl", "TEXT", false, 0));
        _columnsRtmp.put("password", new TableInfo.Column("password", "TEXT", false, 0));
        _columnsRtmp.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsRtmp.put("state", new TableInfo.Column("state", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRtmp = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRtmp = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRtmp = new TableInfo("rtmp", _columnsRtmp, _foreignKeysRtmp, _indicesRtmp);
        final TableInfo _existingRtmp = TableInfo.read(_db, "rtmp");
        if (! _infoRtmp.equals(_existingRtmp)) {
          throw new IllegalStateException("Migration didn't properly handle rtmp(com.briroro.recorder.module.live.platforms.rtmp.model.RtmpServerInfo).\n"
                  + " Expected:\n" + _infoRtmp + "\n"
                  + " Found:\n" + _existingRtmp);
        }
      }
    }, "73e8ea66e5aa91b450177fe3e3e45ed5", "52b786c46abacc47b357d7a3ad38e047");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(_openHelper)
            .build();
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  public void clearAllTables() {
    // Empties the table but keeps it; endTransaction in finally rolls the delete back if execSQL
    // throws.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `rtmp`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "rtmp");
  }

  @Override
  public RtmpServerDao serverInfoDao() {
    // The common path returns without locking, and the synchronized recheck builds at most one DAO
    // per database.
    if (_rtmpServerDao != null) {
      return _rtmpServerDao;
    } else {
      synchronized(this) {
        if(_rtmpServerDao == null) {
          _rtmpServerDao = new RtmpServerDaoImpl(this);
        }
        return _rtmpServerDao;
      }
    }
  }
}
