// Stand-in for the SQLCipher for Android library (net.sqlcipher), on sqlite-jdbc: the open helper
// opens context.getDatabasePath(name) through the stand-in's SQLiteDatabase and runs onCreate or
// onUpgrade in one transaction when PRAGMA user_version differs from the version asked for, then
// onOpen. A downgrade is handed to onUpgrade as well. No encryption: the password is accepted and
// not applied (see SQLiteDatabase).
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabaseCorruptException;

import java.io.File;

import net.sqlcipher.DatabaseErrorHandler;

public abstract class SQLiteOpenHelper
{
    private final Context context;
    private final String name;
    private final int version;
    private final SQLiteDatabaseHook hook;
    private final DatabaseErrorHandler errorHandler;
    private SQLiteDatabase database;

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
        this.context = context;
        this.name = name;
        this.version = version;
        this.hook = hook;
        this.errorHandler = errorHandler;
    }

    private SQLiteDatabase open(String path, String password)
    {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, password, null);
        if (hook != null)
        {
            hook.preKey(db);
            hook.postKey(db);
        }
        return db;
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password)
    {
        if (database != null && database.isOpen())
        {
            return database;
        }

        File file = context.getDatabasePath(name);
        file.getParentFile().mkdirs();
        SQLiteDatabase db = open(file.getPath(), password);
        int current;
        try
        {
            current = db.getVersion();
        }
        catch (SQLiteDatabaseCorruptException e)
        {
            // As Android does: report the corruption (the handler may delete the file), then open again.
            if (errorHandler == null)
            {
                throw e;
            }
            errorHandler.onCorruption(db);
            db = open(file.getPath(), password);
            current = db.getVersion();
        }

        if (current != version)
        {
            db.beginTransaction();
            try
            {
                if (current == 0)
                {
                    onCreate(db);
                }
                else
                {
                    onUpgrade(db, current, version);
                }
                db.setVersion(version);
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
        onOpen(db);
        database = db;
        return db;
    }

    public SQLiteDatabase getReadableDatabase(String password)
    {
        return getWritableDatabase(password);
    }

    public String getDatabaseName()
    {
        return name;
    }

    public synchronized void close()
    {
        if (database != null && database.isOpen())
        {
            database.close();
        }
        database = null;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db)
    {
    }
}
