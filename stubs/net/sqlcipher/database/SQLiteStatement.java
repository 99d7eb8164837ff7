// Stand-in for the SQLCipher for Android library (net.sqlcipher), on sqlite-jdbc: a compiled
// statement over a JDBC PreparedStatement of the stand-in's SQLiteDatabase (no encryption).
// Bind indexes are 1-based, as in SQLite and JDBC.
package net.sqlcipher.database;

import android.database.sqlite.SQLiteDoneException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class SQLiteStatement
{
    private final SQLiteDatabase database;
    private final PreparedStatement statement;

    SQLiteStatement(SQLiteDatabase database, PreparedStatement statement)
    {
        this.database = database;
        this.statement = statement;
    }

    /**
     * A null value binds SQL NULL here, unlike SQLCipher for Android, whose bindString and
     * bindBlob throw IllegalArgumentException when the value is null; callers wanting NULL there
     * must use bindNull.
     */
    private void bind(int index, Object value)
    {
        database.locked(() ->
        {
            statement.setObject(index, value);
            return null;
        });
    }

    public void bindBlob(int index, byte[] value)
    {
        bind(index, value);
    }

    public void bindDouble(int index, double value)
    {
        bind(index, value);
    }

    public void bindLong(int index, long value)
    {
        bind(index, value);
    }

    public void bindNull(int index)
    {
        bind(index, null);
    }

    public void bindString(int index, String value)
    {
        bind(index, value);
    }

    public void clearBindings()
    {
        database.locked(() ->
        {
            statement.clearParameters();
            return null;
        });
    }

    public void close()
    {
        database.locked(() ->
        {
            statement.close();
            return null;
        });
    }

    public void execute()
    {
        database.locked(() -> statement.execute());
    }

    public long executeInsert()
    {
        return database.locked(() -> database.insertedRowId(statement.executeUpdate()));
    }

    public int executeUpdateDelete()
    {
        return database.locked(() -> statement.executeUpdate());
    }

    public long simpleQueryForLong()
    {
        return database.locked(() ->
        {
            try (ResultSet rs = statement.executeQuery())
            {
                if (!rs.next())
                {
                    throw new SQLiteDoneException();
                }
                return rs.getLong(1);
            }
        });
    }

    public String simpleQueryForString()
    {
        return database.locked(() ->
        {
            try (ResultSet rs = statement.executeQuery())
            {
                if (!rs.next())
                {
                    throw new SQLiteDoneException();
                }
                return rs.getString(1);
            }
        });
    }
}
