/*
 * Holds one named setting as a single untyped value and maps it to and from a two-column SQLite
 * row through the DatabaseRecord methods. The constructors normalise their input: int and boolean
 * become Long (true is 1, false is 0), while strings, doubles and byte arrays are kept as given.
 * The getters convert on read, so a value written as one kind can be read as another, and
 * loadFromCursor restores whatever kind SQLite reports for the stored cell.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * One framework setting, a row of tr_config: an id and a value of any kind (text, integer,
 * real, blob), stored with its own SQLite type and read back through the typed getters.
 */
final class TRConfig implements DatabaseRecord {

    private String id;
    /**
     * Only null, Long, Double, String or byte[] is ever assigned here, by the constructors or by
     * loadFromCursor.
     */
    private Object value;

    TRConfig() {
    }

    TRConfig(@NonNull String id, @Nullable String value) {
        this.id = id;
        this.value = value;
    }

    TRConfig(@NonNull String id, int value) {
        this.id = id;
        this.value = (long) value;
    }

    TRConfig(@NonNull String id, long value) {
        this.id = id;
        this.value = value;
    }

    TRConfig(@NonNull String id, boolean value) {
        this.id = id;
        this.value = value ? 1L : 0L;
    }

    TRConfig(@NonNull String id, double value) {
        this.id = id;
        this.value = value;
    }

    TRConfig(@NonNull String id, @Nullable byte[] value) {
        this.id = id;
        this.value = value;
    }

    @Nullable
    String getStringValue() {
        if (value instanceof byte[]) {
            // Bytes are decoded as UTF-8 text; numbers go through toString, so 1L gives "1" and
            // 2.5 gives "2.5".
            return StringTools.utf8String((byte[]) value);
        }
        return value != null ? value.toString() : null;
    }

    int getIntValue() {
        // A narrowing cast: a stored long outside the int range wraps rather than clamps.
        return (int) getLongValue();
    }

    long getLongValue() {
        if (value instanceof Number) {
            // A Double is truncated toward zero here, so 2.9 reads as 2 and 0.5 reads as 0, which
            // also makes getBooleanValue false for 0.5.
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            return StringTools.stringToLong((String) value, 0L);
        }
        // Null and byte arrays both read as 0.
        return 0L;
    }

    boolean getBooleanValue() {
        return getLongValue() != 0L;
    }

    @Nullable
    Boolean getBooleanObjectValue() {
        // Null only when nothing is stored; a byte array gives false, since getLongValue returns 0
        // for it.
        return value != null ? getBooleanValue() : null;
    }

    float getFloatValue() {
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        if (value instanceof String) {
            return StringTools.stringToFloat((String) value, 0f);
        }
        return 0f;
    }

    @Nullable
    byte[] getBytesValue() {
        if (value instanceof byte[]) {
            return (byte[]) value;
        }
        // Numbers are not turned into bytes and give null, the same as an empty value.
        return value instanceof String ? StringTools.utf8Bytes((String) value) : null;
    }

    @Override
    public String getTableName() {
        return "tr_config";
    }

    @Override
    public String[] getColumnNames() {
        return new String[] { "id", "value" };
    }

    @Override
    public String[] getColumnTypes() {
        // The value column has no declared type, so every stored kind keeps its own.
        return new String[] { "TEXT PRIMARY KEY", null };
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        ContentValuesUtils.put(values, "id", id);
        ContentValuesUtils.put(values, "value", value);
        return values;
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        id = CursorReader.getString(cursor, "id");
        int index = cursor.getColumnIndex("value");
        // A missing value column is treated like a NULL cell, so value becomes null. Reading by
        // the cell's own type means a boolean saved as 1 comes back as a Long and still reads true
        // through getBooleanValue.
        switch (index >= 0 ? cursor.getType(index) : Cursor.FIELD_TYPE_NULL) {
            case Cursor.FIELD_TYPE_INTEGER:
                value = cursor.getLong(index);
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                value = cursor.getDouble(index);
                break;
            case Cursor.FIELD_TYPE_STRING:
                value = cursor.getString(index);
                break;
            case Cursor.FIELD_TYPE_BLOB:
                value = cursor.getBlob(index);
                break;
            default:
                value = null;
                break;
        }
    }

    @Override
    public String getPrimaryKeyColumn() {
        return "id";
    }

    @Override
    public String getWhereClause() {
        return "id = ?";
    }

    @Override
    public String[] whereArgs() {
        // The id is the primary key, so updates and deletes match at most the one row with this
        // id.
        return new String[] { id };
    }
}
