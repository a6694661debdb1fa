/*
 * Reads one column of the cursor's current row and returns it converted to the class of the
 * caller's default value. It falls back to that default when the column is missing or null, when a
 * string does not parse, or when the column kind does not suit the default's class. Callers cast
 * the result straight to that class, so the default decides the return type.
 */
package com.briroro.recorder;

import android.database.Cursor;

import java.sql.Blob;

public class CursorValues {
    /**
     * Example: a string column holding "42" with default 0L returns 42L, and one holding "abc"
     * returns 0L. An integer column with default "" falls through every case and returns "".
     */
    public static Object getValue(Cursor cursor, String key, Object defaultValue) {
        try {
            int columnIndex = cursor.getColumnIndexOrThrow(key);
            int type = cursor.getType(columnIndex);
            switch (type) {
                case Cursor.FIELD_TYPE_STRING:
                    String value = cursor.getString(columnIndex);
                    try {
                        if (defaultValue instanceof String) {
                            return value;
                        } else if (defaultValue instanceof Long) {
                            return Long.valueOf(value);
                        } else if (defaultValue instanceof Integer) {
                            return Integer.valueOf(value);
                        } else if (defaultValue instanceof Double) {
                            return Double.valueOf(value);
                        } else if (defaultValue instanceof Float) {
                            return Float.valueOf(value);
                        }
                    } catch (NumberFormatException e) {
                        return defaultValue;
                    }
                    // other default types fall through to the typed getters below
                case Cursor.FIELD_TYPE_INTEGER:
                    if (defaultValue instanceof Long) {
                        return cursor.getLong(columnIndex);
                    } else if (defaultValue instanceof Integer) {
                        return cursor.getInt(columnIndex);
                    }
                    // fall through
                case Cursor.FIELD_TYPE_FLOAT:
                    if (defaultValue instanceof Float) {
                        return cursor.getFloat(columnIndex);
                    } else if (defaultValue instanceof Double) {
                        return cursor.getDouble(columnIndex);
                    }
                    // fall through
                case Cursor.FIELD_TYPE_BLOB:
                    // The type check keeps integer, float and string columns that fell through
                    // from being read as blobs.
                    if (type == Cursor.FIELD_TYPE_BLOB && defaultValue instanceof byte[]) {
                        return cursor.getBlob(columnIndex);
                    }
                    break;
                case Cursor.FIELD_TYPE_NULL:
                default:

                    break;
            }
        } catch (IllegalArgumentException e) {
            // missing column: keep the default value
        }
        return defaultValue;
    }
}
