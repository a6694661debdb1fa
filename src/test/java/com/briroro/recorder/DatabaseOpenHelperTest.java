package com.briroro.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's database layer: PlayerFactory opens a DatabaseOpenHelper whose callback sees one
 * wrapper per connection; after an upgrade the connection is reopened before onOpen.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseOpenHelperTest {

    static class Recorder extends OpenHelper.OpenHelperCallback {
        final List<String> calls = new ArrayList<>();
        final List<Database> dbs = new ArrayList<>();

        Recorder(int version) {
            super(version);
        }

        private void record(String call, Database db) {
            calls.add(call);
            dbs.add(db);
        }

        @Override public void onConfigure(Database db) { record("configure", db); }
        @Override public void onCreate(Database db) {
            record("create", db);
            ((DatabaseWrapper) db).delegate.execSQL("CREATE TABLE t (v INTEGER)");
        }
        @Override public void onUpgrade(Database db, int oldVersion, int newVersion) {
            record("upgrade " + oldVersion + "->" + newVersion, db);
            ((DatabaseWrapper) db).delegate.execSQL("ALTER TABLE t ADD COLUMN w INTEGER");
        }
        @Override public void onDowngrade(Database db, int oldVersion, int newVersion) { record("downgrade", db); }
        @Override public void onOpen(Database db) { record("open", db); }
        @Override public void onCorruption(Database db) { record("corruption", db); }
    }

    private OpenHelper open(String name, Recorder callback) {
        Context context = RuntimeEnvironment.getApplication();
        return new PlayerFactory().create(new OpenHelper.PlayerConfig(context, name, callback));
    }

    @Test
    public void createsAndOpensThroughOneWrapper() {
        Recorder callback = new Recorder(1);
        OpenHelper helper = open("create.db", callback);

        Database db = helper.getDatabase();

        assertEquals(List.of("configure", "create", "open"), callback.calls);
        for (Database seen : callback.dbs) {
            assertSame(db, seen);
        }
        assertSame(db, helper.getDatabase());
        assertEquals(3, callback.calls.size());
    }

    @Test
    public void upgradeReopensBeforeOnOpen() {
        open("upgrade.db", new Recorder(1)).getDatabase();
        Recorder callback = new Recorder(2);

        Database db = open("upgrade.db", callback).getDatabase();

        assertEquals(List.of("configure", "upgrade 1->2", "configure", "open"), callback.calls);
        assertNotSame(callback.dbs.get(1), db);
        assertSame(callback.dbs.get(3), db);
        try (Cursor c = ((DatabaseWrapper) db).delegate.rawQuery("SELECT w FROM t", null)) {
            assertEquals(1, c.getColumnCount());
        }
    }
}
