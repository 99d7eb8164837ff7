// Stand-in for the uu.toolbox library: a compiled SQLite statement.
package uu.toolbox.data;

public interface UUSQLiteStatement
{
    void bindBlob(int index, byte[] value);

    void bindDouble(int index, double value);

    void bindLong(int index, long value);

    void bindNull(int index);

    void bindString(int index, String value);

    void clearBindings();

    void close();

    void execute();

    long executeInsert();

    int executeUpdateDelete();

    // Binds by the value's type; indexes are 1-based.
    default void safeBind(int index, Object value)
    {
        if (value == null)
        {
            bindNull(index);
        }
        else if (value instanceof String)
        {
            bindString(index, (String) value);
        }
        else if (value instanceof Double || value instanceof Float)
        {
            bindDouble(index, ((Number) value).doubleValue());
        }
        else if (value instanceof Number)
        {
            bindLong(index, ((Number) value).longValue());
        }
        else if (value instanceof Boolean)
        {
            bindLong(index, ((Boolean) value) ? 1 : 0);
        }
        else if (value instanceof byte[])
        {
            bindBlob(index, (byte[]) value);
        }
        else
        {
            bindString(index, value.toString());
        }
    }
}
