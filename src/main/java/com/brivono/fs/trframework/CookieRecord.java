/*
 * Maps one key/value entry of a numbered cookie to a row of the tr_cookie_meta_data table through
 * the DatabaseRecord methods. The column names, column types and ContentValues keys all list the
 * same three columns in the same order. A row is identified by cookie_number together with key, so
 * one cookie can hold many keys but each key only once.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

final class CookieRecord implements DatabaseRecord {

    private Integer cookieNumber;

    private String key;

    private String value;

    public final void setCookieNumber(Integer cookieNumber) {
        this.cookieNumber = cookieNumber;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    @Override
    public final ContentValues toContentValues() {

        ContentValues values = new ContentValues();
        ContentValuesUtils.put(values, "cookie_number", getCookieNumber());
        ContentValuesUtils.put(values, "key", getKey());
        ContentValuesUtils.put(values, "value", getValue());

        return values;
    }

    @Override
    public final String getWhereClause() {

        // The placeholders must match whereArgs in count and order, and together they cover the
        // full primary key.
        return String.format("%s = ? AND %s = ?", "cookie_number",
                "key");
    }

    public final Integer getCookieNumber() {
        return cookieNumber;
    }

    @Override
    public final String[] getColumnNames() {
        return new String[] { "cookie_number", "key", "value" };
    }

    public final String getKey() {
        return key;
    }

    public final String getValue() {
        return value;
    }

    public final void setKey(String key) {
        this.key = key;
    }

    @Override
    public final String[] getColumnTypes() {
        // The types line up one-to-one with getColumnNames, so the two arrays must change
        // together.
        return new String[] { "INTEGER(4)", "TEXT", "TEXT" };
    }

    @Override
    public final void loadFromCursor(Cursor cursor) {
        // The cursor must contain all three columns under these exact names, since each index is
        // looked up by name.
        setCookieNumber(cursor.getInt(cursor.getColumnIndex("cookie_number")));
        setKey(cursor.getString(cursor.getColumnIndex("key")));
        setValue(cursor.getString(cursor.getColumnIndex("value")));
    }

    @Override
    public final String[] whereArgs() {
        // For example, cookie 3 with key "k" gives {"3", "k"}. A null cookieNumber becomes the
        // text "null", not a SQL NULL.
        return new String[] { String.valueOf(cookieNumber), key };
    }

    @Override
    public final String getTableName() {
        return "tr_cookie_meta_data";
    }

    @Override
    public final String getPrimaryKeyColumn() {
        // Both key columns are returned as one comma-separated string rather than as separate
        // names.
        return "cookie_number, key";
    }


}
