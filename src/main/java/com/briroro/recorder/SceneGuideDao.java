/*
 * Reads scene guide rows from a local SQLite database through one lazily created helper. Each
 * query opens the database, maps matching rows to SceneGuideRecord objects, and closes both cursor
 * and database before returning.
 */
package com.briroro.recorder;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class SceneGuideDao {
	private static SceneGuideDbHelper dbHelper;

	/**
	 * Not synchronized itself; its caller in this class, querySceneGuides, is, which keeps a
	 * single helper instance.
	 */
	private static SceneGuideDbHelper getDbHelper() {
		if (dbHelper == null) {
			dbHelper = new SceneGuideDbHelper(FenixRecorderApplication.getAppContext());
		}
		return dbHelper;
	}

	static class SceneGuideDbHelper extends SQLiteOpenHelper {
		static final String DATABASE_NAME = "scene.db";
		static final int DATABASE_VERSION = 1;

		SceneGuideDbHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE sceneGuide ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "pkg TEXT,"
					+ "className TEXT,"
					+ "type TEXT"
					+ ")"
			);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}

	/**
	 * Column order matches the table built in onCreate.
	 */
	private static final String[] COLUMNS = {"_id", "pkg", "className", "type"};

	static synchronized List<SceneGuideRecord> querySceneGuides(String selection, String[] arg, String orderBy) {
		SQLiteDatabase db = getDbHelper().getReadableDatabase();
		Cursor cursor = null;

		try {
			// selection uses ? placeholders filled from arg, so values are bound rather than
			// spliced into SQL.
			cursor = db.query("sceneGuide", COLUMNS, selection, arg, null, null, orderBy);
		} catch (IllegalArgumentException e) {
			// Ignored; a null cursor is handled below.
		}

		if (cursor == null) {
			try {
				db.close();
			} catch (Exception e) {
			}
			// Null rather than an empty list means no results, and the same holds when no row
			// matches, so callers must check for null.
			return null;
		}

		try {
			if (cursor.getCount() == 0) {
				return null;
			}

			List<SceneGuideRecord> result = new ArrayList<>(cursor.getCount());
			while (cursor.moveToNext()) {
				SceneGuideRecord record = new SceneGuideRecord();
				record.setRecordId(cursor.getInt(cursor.getColumnIndex("_id")));
				record.setPackageName(cursor.getString(cursor.getColumnIndex("pkg")));
				record.setClassName(cursor.getString(cursor.getColumnIndex("className")));
				record.setType(cursor.getString(cursor.getColumnIndex("type")));
				result.add(record);
			}
			return result;
		} finally {
			cursor.close();
			try {
				db.close();
			} catch (Exception e) {
			}
		}
	}
}
