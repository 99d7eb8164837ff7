/*
 * Adapts a SQLCipher SQLiteStatement to the UUSQLiteStatement interface by forwarding each call
 * unchanged. The constructor is package-private, so instances come from code in this package, such
 * as WrappedDatabase.compileStatement. Bindings set on this object go straight to the wrapped
 * statement and last until clearBindings is called.
 */
package supra.framework.db;

import androidx.annotation.NonNull;

import net.sqlcipher.database.SQLiteStatement;

import uu.toolbox.data.UUSQLiteStatement;

public class SPSQLCipherStatement implements UUSQLiteStatement
{
    private SQLiteStatement statement;

    SPSQLCipherStatement(@NonNull SQLiteStatement statement)
    {
        this.statement = statement;
    }

    /**
     * The index i is a SQLite parameter index, which starts at 1.
     */
    @Override
    public void bindBlob(int i, @NonNull byte[] bytes)
    {
        statement.bindBlob(i, bytes);
    }

    @Override
    public void bindDouble(int i, double v)
    {
        statement.bindDouble(i, v);
    }

    @Override
    public void bindLong(int i, long l)
    {
        statement.bindLong(i, l);
    }

    @Override
    public void bindNull(int i)
    {
        statement.bindNull(i);
    }

    @Override
    public void bindString(int i, @NonNull String s)
    {
        statement.bindString(i, s);
    }

    @Override
    public void clearBindings()
    {
        statement.clearBindings();
    }

    @Override
    public void close()
    {
        statement.close();
    }

    @Override
    public void execute()
    {
        statement.execute();
    }

    /**
     * Returns the row ID of the inserted row, as reported by the wrapped statement.
     */
    @Override
    public long executeInsert()
    {
        return statement.executeInsert();
    }

    /**
     * Returns the number of rows the statement changed.
     */
    @Override
    public int executeUpdateDelete()
    {
        return statement.executeUpdateDelete();
    }
}
