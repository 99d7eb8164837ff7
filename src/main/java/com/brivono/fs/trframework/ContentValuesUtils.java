/*
 * Converts a boxed Java value into the matching ContentValues entry, so record classes can write
 * nullable fields with one call. put chooses the storage form from the value's runtime type, and
 * putValue is the same call under another name.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Puts boxed values into ContentValues; a null value is stored as SQL NULL.
 */
final class ContentValuesUtils {

    private ContentValuesUtils() {
    }

    /**
     * The tests run in order and stop at the first match. A null value becomes putNull, so the key
     * is still present and carries SQL NULL.
     */
    static void put(@NonNull ContentValues values, @NonNull String key, @Nullable Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof String) {
            values.put(key, (String) value);
        } else if (value instanceof Long) {
            values.put(key, (Long) value);
        } else if (value instanceof Integer) {
            values.put(key, (Integer) value);
        } else if (value instanceof Short) {
            values.put(key, (Short) value);
        } else if (value instanceof Byte) {
            values.put(key, (Byte) value);
        } else if (value instanceof Boolean) {
            // Booleans are stored as 1 or 0, which matches CursorReader.getBoolean, where any
            // nonzero integer reads as true.
            values.put(key, ((Boolean) value) ? 1 : 0);
        } else if (value instanceof Double) {
            values.put(key, (Double) value);
        } else if (value instanceof Float) {
            values.put(key, (Float) value);
        } else if (value instanceof byte[]) {
            values.put(key, (byte[]) value);
        } else if (value instanceof Enum) {
            // Enums are stored by their name(); any type not listed above is stored as its
            // toString text.
            values.put(key, ((Enum<?>) value).name());
        } else {
            values.put(key, value.toString());
        }
    }

    static void putValue(@NonNull ContentValues values, @NonNull String key, @Nullable Object value) {
        put(values, key, value);
    }
}
