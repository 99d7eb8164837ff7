// Stand-in for the uu.toolbox library: ContentValues puts where a null value becomes SQL NULL.
package uu.toolbox.data;

import android.content.ContentValues;

public final class UUContentValues
{
    public static void putString(ContentValues cv, String key, String value)
    {
        putObject(cv, key, value);
    }

    public static void putLong(ContentValues cv, String key, Long value)
    {
        putObject(cv, key, value);
    }

    public static void putInteger(ContentValues cv, String key, Integer value)
    {
        putObject(cv, key, value);
    }

    public static void putDouble(ContentValues cv, String key, Double value)
    {
        putObject(cv, key, value);
    }

    public static void putFloat(ContentValues cv, String key, Float value)
    {
        putObject(cv, key, value);
    }

    public static void putBoolean(ContentValues cv, String key, Boolean value)
    {
        putObject(cv, key, (value != null) ? (value ? 1 : 0) : null);
    }

    public static void putObject(ContentValues cv, String key, Object value)
    {
        if (value == null)
        {
            cv.putNull(key);
        }
        else if (value instanceof String)
        {
            cv.put(key, (String) value);
        }
        else if (value instanceof Long)
        {
            cv.put(key, (Long) value);
        }
        else if (value instanceof Integer)
        {
            cv.put(key, (Integer) value);
        }
        else if (value instanceof Short)
        {
            cv.put(key, (Short) value);
        }
        else if (value instanceof Byte)
        {
            cv.put(key, (Byte) value);
        }
        else if (value instanceof Double)
        {
            cv.put(key, (Double) value);
        }
        else if (value instanceof Float)
        {
            cv.put(key, (Float) value);
        }
        else if (value instanceof Boolean)
        {
            cv.put(key, ((Boolean) value) ? 1 : 0);
        }
        else if (value instanceof byte[])
        {
            cv.put(key, (byte[]) value);
        }
        else if (value instanceof Enum)
        {
            cv.put(key, ((Enum<?>) value).name());
        }
        else
        {
            cv.put(key, value.toString());
        }
    }
}
