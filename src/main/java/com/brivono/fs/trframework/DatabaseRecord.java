package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.Nullable;

/**
 * A row type stored by TRBaseDatabase: its table, columns (names and SQL types in the same
 * order), how it is written and read, and the where clause that finds its own row.
 */
interface DatabaseRecord {

    String getTableName();

    String[] getColumnNames();

    String[] getColumnTypes();

    ContentValues toContentValues();

    void loadFromCursor(Cursor cursor);

    /** Selects this record's own row, with whereArgs as its arguments. */
    String getWhereClause();

    String[] whereArgs();

    @Nullable
    default String getPrimaryKeyColumn() {
        return null;
    }

    /** Table constraints appended to CREATE TABLE, or null. */
    @Nullable
    default String getExtraSql() {
        return null;
    }
}
