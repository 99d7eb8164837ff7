// Stand-in for the SQLCipher for Android library (net.sqlcipher), on sqlite-jdbc (org.xerial):
// SQLCipher's native library can't load on the JVM, and Robolectric's SQLite lacks the FTS5 module
// that the app's tables use, so this database runs on the SQLite that sqlite-jdbc bundles.
// No encryption: the password is accepted and not applied, files are plain SQLite.
// Queries are read whole into an android.database.MatrixCursor.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Properties;
import java.util.concurrent.locks.ReentrantLock;

public class SQLiteDatabase
{
    private static final String[] CONFLICT_VALUES = {"", " OR ROLLBACK", " OR ABORT", " OR FAIL", " OR IGNORE", " OR REPLACE"};

    private final String path;
    private final Connection connection;
    // Held by the thread in a transaction from its outermost begin to its outermost end, and
    // around each single call, so other threads wait as they do on Android.
    private final ReentrantLock lock = new ReentrantLock();
    private int transactionDepth;
    private boolean transactionSuccessful;
    private boolean transactionFailed;

    interface Work<T>
    {
        T run() throws java.sql.SQLException;
    }

    private SQLiteDatabase(String path, Connection connection)
    {
        this.path = path;
        this.connection = connection;
    }

    /** SQLCipher loads its native libraries here; sqlite-jdbc loads its own on the first open. */
    public static void loadLibs(Context context)
    {
    }

    /**
     * The CursorFactory argument is ignored, so every query returns the MatrixCursor that rawQuery
     * builds, whereas SQLCipher creates its cursors through a factory it is given.
     */
    public static SQLiteDatabase openOrCreateDatabase(String path, String password, android.database.sqlite.SQLiteDatabase.CursorFactory factory)
    {
        try
        {
            return new SQLiteDatabase(path, org.sqlite.JDBC.createConnection("jdbc:sqlite:" + path, new Properties()));
        }
        catch (java.sql.SQLException e)
        {
            throw error(e);
        }
    }

    static android.database.SQLException error(java.sql.SQLException e)
    {
        // Only constraint errors and corrupt or not-a-database errors get their own exception
        // types in this stub; every other SQLite error becomes a plain SQLiteException, whereas
        // Android throws subclasses such as SQLiteFullException or SQLiteDatabaseLockedException.
        switch (e.getErrorCode() & 0xff)
        {
            case 19:
                return new SQLiteConstraintException(e.getMessage());
            case 11:
            case 26:
                return new SQLiteDatabaseCorruptException(e.getMessage());
            default:
                return new SQLiteException(e.getMessage(), e);
        }
    }

    <T> T locked(Work<T> work)
    {
        lock.lock();
        try
        {
            return work.run();
        }
        catch (java.sql.SQLException e)
        {
            throw error(e);
        }
        finally
        {
            lock.unlock();
        }
    }

    PreparedStatement prepare(String sql) throws java.sql.SQLException
    {
        return connection.prepareStatement(sql);
    }

    static void bind(PreparedStatement statement, Object[] args) throws java.sql.SQLException
    {
        for (int i = 0; args != null && i < args.length; i++)
        {
            statement.setObject(i + 1, args[i]);
        }
    }

    /** Android's executeInsert: the new rowid if a row was written, else -1. */
    long insertedRowId(int changes) throws java.sql.SQLException
    {
        if (changes <= 0)
        {
            return -1;
        }
        return queryForLong("SELECT last_insert_rowid()");
    }

    private long queryForLong(String sql) throws java.sql.SQLException
    {
        try (Statement statement = connection.createStatement(); ResultSet rs = statement.executeQuery(sql))
        {
            rs.next();
            return rs.getLong(1);
        }
    }

    private void run(String sql) throws java.sql.SQLException
    {
        try (Statement statement = connection.createStatement())
        {
            statement.execute(sql);
        }
    }

    private int executeUpdate(String sql, Object[] args)
    {
        return locked(() ->
        {
            try (PreparedStatement statement = prepare(sql))
            {
                bind(statement, args);
                return statement.executeUpdate();
            }
        });
    }

    public void beginTransaction()
    {
        lock.lock();
        if (transactionDepth == 0)
        {
            try
            {
                run("BEGIN EXCLUSIVE");
            }
            catch (java.sql.SQLException e)
            {
                lock.unlock();
                throw error(e);
            }
            transactionFailed = false;
        }
        transactionDepth++;
        transactionSuccessful = false;
    }

    /** Commits at the outermost end only if every level was marked successful. */
    public void endTransaction()
    {
        if (!lock.isHeldByCurrentThread() || transactionDepth == 0)
        {
            throw new IllegalStateException("Cannot perform this operation because there is no current transaction.");
        }
        try
        {
            transactionFailed |= !transactionSuccessful;
            transactionSuccessful = false;
            if (--transactionDepth == 0)
            {
                run(transactionFailed ? "ROLLBACK" : "COMMIT");
            }
        }
        catch (java.sql.SQLException e)
        {
            throw error(e);
        }
        finally
        {
            lock.unlock();
        }
    }

    public void setTransactionSuccessful()
    {
        // This stub makes no check here, unlike SQLCipher and Android, which throw
        // IllegalStateException when this thread has no open transaction or when this level was
        // already marked successful.
        transactionSuccessful = true;
    }

    public boolean inTransaction()
    {
        return transactionDepth > 0;
    }

    public void close()
    {
        locked(() ->
        {
            connection.close();
            return null;
        });
    }

    public boolean isOpen()
    {
        try
        {
            return !connection.isClosed();
        }
        catch (java.sql.SQLException e)
        {
            throw error(e);
        }
    }

    public String getPath()
    {
        return path;
    }

    public int getVersion()
    {
        return locked(() -> (int) queryForLong("PRAGMA user_version"));
    }

    public void setVersion(int version)
    {
        execSQL("PRAGMA user_version = " + version);
    }

    public SQLiteStatement compileStatement(String sql)
    {
        return locked(() -> new SQLiteStatement(this, prepare(sql)));
    }

    public void execSQL(String sql)
    {
        execSQL(sql, null);
    }

    public void execSQL(String sql, Object[] bindArgs)
    {
        // Null bindArgs are taken here as no arguments, whereas Android's execSQL(String,
        // Object[]) throws IllegalArgumentException for null bindArgs.
        locked(() ->
        {
            try (PreparedStatement statement = prepare(sql))
            {
                bind(statement, bindArgs);
                return statement.execute();
            }
        });
    }

    public Cursor rawQuery(String sql, String[] selectionArgs)
    {
        return locked(() ->
        {
            try (PreparedStatement statement = prepare(sql))
            {
                bind(statement, selectionArgs);
                if (!statement.execute())
                {
                    return new MatrixCursor(new String[0]);
                }
                ResultSet rs = statement.getResultSet();
                ResultSetMetaData meta = rs.getMetaData();
                String[] names = new String[meta.getColumnCount()];
                for (int i = 0; i < names.length; i++)
                {
                    names[i] = meta.getColumnLabel(i + 1);
                }
                MatrixCursor cursor = new MatrixCursor(names);
                while (rs.next())
                {
                    // sqlite-jdbc gives each value by its stored type: Integer/Long, Double, String, byte[] or null.
                    Object[] row = new Object[names.length];
                    for (int i = 0; i < row.length; i++)
                    {
                        Object value = rs.getObject(i + 1);
                        row[i] = (value instanceof Integer) ? Long.valueOf((Integer) value) : value;
                    }
                    cursor.addRow(row);
                }
                return cursor;
            }
        });
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy)
    {
        return query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit)
    {
        return rawQuery(SQLiteQueryBuilder.buildQueryString(false, table, columns, selection, groupBy, having, orderBy, limit), selectionArgs);
    }

    /** Like Android's insert: -1 instead of an exception when the row can't be written. */
    public long insert(String table, String nullColumnHack, ContentValues values)
    {
        try
        {
            return insertWithOnConflict(table, nullColumnHack, values, android.database.sqlite.SQLiteDatabase.CONFLICT_NONE);
        }
        catch (android.database.SQLException e)
        {
            Log.e("SQLiteDatabase", "Error inserting " + values, e);
            return -1;
        }
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values)
    {
        return insertWithOnConflict(table, nullColumnHack, values, android.database.sqlite.SQLiteDatabase.CONFLICT_NONE);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm)
    {
        StringBuilder sql = new StringBuilder("INSERT").append(CONFLICT_VALUES[conflictAlgorithm]).append(" INTO ").append(table).append(" (");
        int size = (values == null) ? 0 : values.size();
        Object[] args = new Object[size];
        if (size == 0)
        {
            sql.append(nullColumnHack).append(") VALUES (NULL)");
        }
        else
        {
            int i = 0;
            for (String column : values.keySet())
            {
                sql.append(i > 0 ? "," : "").append(column);
                args[i++] = values.get(column);
            }
            sql.append(") VALUES (?").append(",?".repeat(size - 1)).append(")");
        }
        return locked(() -> insertedRowId(executeUpdate(sql.toString(), args)));
    }

    public long replace(String table, String nullColumnHack, ContentValues values)
    {
        return insertWithOnConflict(table, nullColumnHack, values, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs)
    {
        // Values are not checked for empty or null here: an empty set builds an invalid UPDATE
        // that fails with SQLiteException, and null throws NullPointerException, where Android
        // throws IllegalArgumentException for empty values.
        StringBuilder sql = new StringBuilder("UPDATE ").append(table).append(" SET ");
        int whereCount = (whereArgs == null) ? 0 : whereArgs.length;
        Object[] args = new Object[values.size() + whereCount];
        int i = 0;
        for (String column : values.keySet())
        {
            sql.append(i > 0 ? "," : "").append(column).append("=?");
            args[i++] = values.get(column);
        }
        if (whereCount > 0)
        {
            System.arraycopy(whereArgs, 0, args, i, whereCount);
        }
        if (whereClause != null && !whereClause.isEmpty())
        {
            sql.append(" WHERE ").append(whereClause);
        }
        return executeUpdate(sql.toString(), args);
    }

    public int delete(String table, String whereClause, String[] whereArgs)
    {
        String where = (whereClause != null && !whereClause.isEmpty()) ? " WHERE " + whereClause : "";
        return executeUpdate("DELETE FROM " + table + where, whereArgs);
    }
}
