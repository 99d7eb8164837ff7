// Stand-in for the SQLCipher for Android library (net.sqlcipher): the open helper hands on to
// android.database.sqlite.SQLiteOpenHelper and gives its callbacks the SQLCipher stand-in's
// database. The password is accepted and not applied (see SQLiteDatabase).
package net.sqlcipher.database;

import android.content.Context;

import net.sqlcipher.DatabaseErrorHandler;

public abstract class SQLiteOpenHelper
{
    private final android.database.sqlite.SQLiteOpenHelper helper;
    private final SQLiteDatabaseHook hook;
    private SQLiteDatabase wrapped;

    public SQLiteOpenHelper(Context context, String name, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version)
    {
        this(context, name, factory, version, null, null);
    }

    public SQLiteOpenHelper(Context context, String name, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version, SQLiteDatabaseHook hook)
    {
        this(context, name, factory, version, hook, null);
    }

    public SQLiteOpenHelper(Context context, String name, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version, SQLiteDatabaseHook hook, DatabaseErrorHandler errorHandler)
    {
        this.hook = hook;
        android.database.DatabaseErrorHandler androidHandler = null;
        if (errorHandler != null)
        {
            androidHandler = db -> errorHandler.onCorruption(wrap(db));
        }

        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version, androidHandler)
        {
            @Override
            public void onConfigure(android.database.sqlite.SQLiteDatabase db)
            {
                if (SQLiteOpenHelper.this.hook != null)
                {
                    SQLiteOpenHelper.this.hook.preKey(wrap(db));
                    SQLiteOpenHelper.this.hook.postKey(wrap(db));
                }
            }

            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db)
            {
                SQLiteOpenHelper.this.onCreate(wrap(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion)
            {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onDowngrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion)
            {
                SQLiteOpenHelper.this.onUpgrade(wrap(db), oldVersion, newVersion);
            }

            @Override
            public void onOpen(android.database.sqlite.SQLiteDatabase db)
            {
                SQLiteOpenHelper.this.onOpen(wrap(db));
            }
        };
    }

    private synchronized SQLiteDatabase wrap(android.database.sqlite.SQLiteDatabase db)
    {
        if (wrapped == null || wrapped.unwrap() != db)
        {
            wrapped = new SQLiteDatabase(db);
        }
        return wrapped;
    }

    public SQLiteDatabase getWritableDatabase(String password)
    {
        return wrap(helper.getWritableDatabase());
    }

    public SQLiteDatabase getReadableDatabase(String password)
    {
        return wrap(helper.getReadableDatabase());
    }

    public String getDatabaseName()
    {
        return helper.getDatabaseName();
    }

    public synchronized void close()
    {
        helper.close();
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db)
    {
    }
}
