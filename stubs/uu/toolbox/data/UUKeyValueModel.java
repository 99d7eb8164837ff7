// Stand-in for the uu.toolbox library: a key-value row whose untyped value keeps its SQLite storage class.
package uu.toolbox.data;

import android.content.ContentValues;
import android.database.Cursor;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;

@UUSqlTable(tableName = "uu_key_value")
public class UUKeyValueModel implements UUDataModel
{
    private static final String KEY_COLUMN = "key";
    private static final String VALUE_COLUMN = "value";

    private String key;
    private Object value;

    public UUKeyValueModel()
    {
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    public byte[] getValueAsBlob()
    {
        if (value instanceof byte[])
        {
            return (byte[]) value;
        }
        return (value != null) ? value.toString().getBytes(StandardCharsets.UTF_8) : null;
    }

    public String getValueAsString()
    {
        if (value instanceof byte[])
        {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return (value != null) ? value.toString() : null;
    }

    public Double getValueAsDouble()
    {
        if (value instanceof Number)
        {
            return ((Number) value).doubleValue();
        }

        try
        {
            String s = getValueAsString();
            return (s != null) ? Double.valueOf(s.trim()) : null;
        }
        catch (NumberFormatException ex)
        {
            return null;
        }
    }

    public Float getValueAsFloat()
    {
        Double d = getValueAsDouble();
        return (d != null) ? d.floatValue() : null;
    }

    public Long getValueAsLong()
    {
        if (value instanceof Number && !(value instanceof Double || value instanceof Float))
        {
            return ((Number) value).longValue();
        }
        Double d = getValueAsDouble();
        return (d != null) ? d.longValue() : null;
    }

    public Integer getValueAsInteger()
    {
        Long l = getValueAsLong();
        return (l != null) ? l.intValue() : null;
    }

    @Override
    public HashMap<Object, Object> getColumnMap(int version)
    {
        HashMap<Object, Object> map = new LinkedHashMap<>();
        map.put(KEY_COLUMN, UUSqlColumn.Type.TEXT);
        map.put(VALUE_COLUMN, UUSqlColumn.Type.BLOB);
        return map;
    }

    @Override
    public ContentValues getContentValues(int version)
    {
        ContentValues cv = new ContentValues();
        UUContentValues.putObject(cv, KEY_COLUMN, key);
        UUContentValues.putObject(cv, VALUE_COLUMN, value);
        return cv;
    }

    @Override
    public void fillFromCursor(Cursor cursor)
    {
        key = UUCursor.safeGetString(cursor, KEY_COLUMN);
        value = UUCursor.safeGet(cursor, cursor.getColumnIndex(VALUE_COLUMN), null);
    }

    @Override
    public String getPrimaryKeyColumnName()
    {
        return KEY_COLUMN;
    }

    @Override
    public String getPrimaryKeyWhereClause()
    {
        return KEY_COLUMN + " = ?";
    }

    @Override
    public String[] getPrimaryKeyWhereArgs()
    {
        return new String[] { key };
    }
}
