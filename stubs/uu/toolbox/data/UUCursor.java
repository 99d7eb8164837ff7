// Stand-in for the uu.toolbox library: null-safe cursor reads by column name.
package uu.toolbox.data;

import android.database.Cursor;

public final class UUCursor
{
    private static int index(Cursor cursor, String column)
    {
        return (cursor != null && column != null) ? cursor.getColumnIndex(column) : -1;
    }

    private static boolean hasValue(Cursor cursor, int index)
    {
        return index >= 0 && !cursor.isNull(index);
    }

    public static String safeGetString(Cursor cursor, String column)
    {
        return safeGetString(cursor, column, null);
    }

    public static String safeGetString(Cursor cursor, String column, String defaultValue)
    {
        int i = index(cursor, column);
        return hasValue(cursor, i) ? cursor.getString(i) : defaultValue;
    }

    public static long safeGetLong(Cursor cursor, String column)
    {
        Long value = safeGetLongObject(cursor, column);
        return (value != null) ? value : 0;
    }

    public static Long safeGetLongObject(Cursor cursor, String column)
    {
        int i = index(cursor, column);
        return hasValue(cursor, i) ? cursor.getLong(i) : null;
    }

    public static int safeGetInt(Cursor cursor, String column)
    {
        Integer value = safeGetIntObject(cursor, column);
        return (value != null) ? value : 0;
    }

    public static Integer safeGetIntObject(Cursor cursor, String column)
    {
        int i = index(cursor, column);
        return hasValue(cursor, i) ? cursor.getInt(i) : null;
    }

    public static float safeGetFloat(Cursor cursor, String column)
    {
        int i = index(cursor, column);
        return hasValue(cursor, i) ? cursor.getFloat(i) : 0;
    }

    public static double safeGetDouble(Cursor cursor, String column)
    {
        int i = index(cursor, column);
        return hasValue(cursor, i) ? cursor.getDouble(i) : 0;
    }

    public static boolean safeGetBoolean(Cursor cursor, String column)
    {
        Boolean value = safeGetBooleanObject(cursor, column);
        return (value != null) && value;
    }

    public static Boolean safeGetBooleanObject(Cursor cursor, String column)
    {
        int i = index(cursor, column);
        return hasValue(cursor, i) ? (cursor.getLong(i) != 0) : null;
    }

    public static byte[] safeGetBlob(Cursor cursor, String column)
    {
        int i = index(cursor, column);
        return hasValue(cursor, i) ? cursor.getBlob(i) : null;
    }

    // The value in its stored type (Long, Double, String or byte[]), or defaultValue.
    public static Object safeGet(Cursor cursor, int index, Object defaultValue)
    {
        if (cursor == null || index < 0 || index >= cursor.getColumnCount())
        {
            return defaultValue;
        }

        switch (cursor.getType(index))
        {
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(index);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(index);
            case Cursor.FIELD_TYPE_STRING:
                return cursor.getString(index);
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(index);
            default:
                return defaultValue;
        }
    }
}
