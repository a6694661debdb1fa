package com.briroro.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * StatementTask and ObjectSizer share one cached statement through ComponentProvider: it comes back
 * after a failed bind, and a caller that finds it held gets a fresh one.
 */
@RunWith(RobolectricTestRunner.class)
public class StatementTaskTest {
    private SQLiteDatabase db;
    private int compiled;

    private final ComponentFactory factory = new ComponentFactory() {
        @Override
        public void reset() {
        }

        @Override
        public ClipProperties create(String sql) {
            compiled++;
            return new SqliteStatementAdapter(db.compileStatement(sql));
        }
    };

    private final StatementTask<Long> insert = new StatementTask<Long>(factory) {
        @Override
        protected void bind(ClipProperties statement, Long item) {
            if (item < 0) {
                throw new IllegalArgumentException("negative");
            }
            statement.bindLong(1, item);
        }

        @Override
        protected String getComponentName() {
            return "INSERT INTO t (v) VALUES (?)";
        }
    };

    @Before
    public void setUp() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE t (v INTEGER)");
    }

    @Test
    public void cachedStatementReturnsAfterFailedBindAndHeldOneIsNotShared() {
        assertEquals(1, insert.executeForId(5L));
        try {
            insert.execute(-1L);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(2, insert.executeForId(6L));
        assertEquals(1, compiled);

        ClipProperties held = insert.acquire();
        assertEquals(3, insert.executeForId(7L));
        assertEquals(2, compiled);
        insert.release(held);
    }

    @Test
    public void sizeOfAllSumsChangedRows() {
        insert.execute(1L);
        insert.execute(2L);
        insert.execute(2L);
        ObjectSizer<Long> delete = new ObjectSizer<Long>(factory) {
            @Override
            protected void writeTo(ClipProperties ob, Long value) {
                ob.bindLong(1, value);
            }

            @Override
            protected String getComponentName() {
                return "DELETE FROM t WHERE v = ?";
            }
        };

        assertEquals(3, delete.sizeOfAll(new Long[]{1L, 2L, 9L}));
        assertEquals(0, delete.sizeOf(2L));
    }
}
