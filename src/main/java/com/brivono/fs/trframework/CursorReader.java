/*
 * Turns the cursor's current row into boxed Java values, so record classes can tell an absent or
 * SQL NULL column apart from a real zero. Every getter calls index, which maps both of those cases
 * to -1, and then returns null instead of reading the cell. The cursor must already be positioned
 * on a row.
 */
package com.brivono.fs.trframework;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Reads a cursor's current row by column name; a missing column or SQL NULL reads as null.
 */
final class CursorReader {

    private CursorReader() {
    }

    /**
     * getColumnIndex returns -1 for an unknown column, so a single -1 result covers both a missing
     * column and a NULL cell.
     */
    private static int index(@NonNull Cursor cursor, @NonNull String column) {
        int index = cursor.getColumnIndex(column);
        return (index >= 0 && !cursor.isNull(index)) ? index : -1;
    }

    @Nullable
    static Long getLong(@NonNull Cursor cursor, @NonNull String column) {
        int index = index(cursor, column);
        return index >= 0 ? cursor.getLong(index) : null;
    }

    @Nullable
    static Integer getInt(@NonNull Cursor cursor, @NonNull String column) {
        int index = index(cursor, column);
        return index >= 0 ? cursor.getInt(index) : null;
    }

    @Nullable
    static String getString(@NonNull Cursor cursor, @NonNull String column) {
        int index = index(cursor, column);
        return index >= 0 ? cursor.getString(index) : null;
    }

    @Nullable
    static Boolean getBoolean(@NonNull Cursor cursor, @NonNull String column) {
        int index = index(cursor, column);
        // Any nonzero integer reads as true, so stored values of 1 and 2 both give true.
        return index >= 0 ? cursor.getInt(index) != 0 : null;
    }

    @Nullable
    static Byte getByte(@NonNull Cursor cursor, @NonNull String column) {
        int index = index(cursor, column);
        // The int is narrowed to a byte, so a stored 200 reads back as -56.
        return index >= 0 ? (byte) cursor.getInt(index) : null;
    }

    @Nullable
    static Double getDouble(@NonNull Cursor cursor, @NonNull String column) {
        int index = index(cursor, column);
        return index >= 0 ? cursor.getDouble(index) : null;
    }

    @Nullable
    static byte[] readBytes(@NonNull Cursor cursor, @NonNull String column) {
        int index = index(cursor, column);
        return index >= 0 ? cursor.getBlob(index) : null;
    }

    @Nullable
    static Long readLong(@NonNull Cursor cursor, @NonNull String column) {
        return getLong(cursor, column);
    }
}
