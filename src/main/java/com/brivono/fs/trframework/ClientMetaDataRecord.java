/*
 * Maps one key/value string pair to a row of the tr_client_meta_data table, where both columns are
 * TEXT and key is the primary key. The DatabaseRecord methods give the table, column names and
 * types for creating and querying it. toContentValues writes a row and loadFromCursor reads one
 * back. getWhereClause and whereArgs together select the row matching the current key.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

class ClientMetaDataRecord implements DatabaseRecord {

    private String key;
    private String value;

    final void setKey(String key) {
        this.key = key;
    }

    final void setValue(String value) {
        this.value = value;
    }

    @Override
    public final ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        ContentValuesUtils.put(values, "key", getKey());
        ContentValuesUtils.put(values, "val", getValue());
        return values;
    }

    @Override
    public final String getWhereClause() {
        // The single placeholder is bound by whereArgs from the current key, so setKey must run
        // before an update or delete that uses this clause.
        return String.format("%s = ?", "key");
    }

    final String getKey() {
        return key;
    }

    @Override
    public final String[] getColumnNames() {
        return new String[]{
                "key",
                "val"
        };
    }

    final String getValue() {
        return value;
    }

    @Override public String toString() {
        try {
            return String.format("key=%s, value=%s", key, value);
        } catch (Exception e) {
            return super.toString();
        }
    }

    @Override
    public final void loadFromCursor(Cursor cursor) {
        // Columns are found by name, so the cursor's projection must include both key and val.
        setKey(cursor.getString(cursor.getColumnIndex("key")));
        setValue(cursor.getString(cursor.getColumnIndex("val")));
    }

    @Override
    public final String[] getColumnTypes() {
        return new String[] {
                "TEXT",
                "TEXT"
        };
    }

    @Override
    public final String[] whereArgs() {
        return new String[] {
                getKey()
        };
    }

    @Override
    public final String getTableName() {
        return "tr_client_meta_data";
    }

    @Override
    public final String getPrimaryKeyColumn() {
        return "key";
    }

}
