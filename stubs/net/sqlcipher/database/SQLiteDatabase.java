// Stand-in for the SQLCipher for Android library (net.sqlcipher): SQLCipher's native library
// can't load on the JVM, so this database hands every call on to android.database.sqlite
// (Robolectric's SQLite). The password is not applied: files are plain SQLite.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class SQLiteDatabase
{
    private final android.database.sqlite.SQLiteDatabase database;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase database)
    {
        this.database = database;
    }

    android.database.sqlite.SQLiteDatabase unwrap()
    {
        return database;
    }

    /** SQLCipher loads its native libraries here; the stand-in has none to load. */
    public static void loadLibs(Context context)
    {
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, android.database.sqlite.SQLiteDatabase.CursorFactory factory)
    {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, factory));
    }

    public void beginTransaction()
    {
        database.beginTransaction();
    }

    public void endTransaction()
    {
        database.endTransaction();
    }

    public void setTransactionSuccessful()
    {
        database.setTransactionSuccessful();
    }

    public boolean inTransaction()
    {
        return database.inTransaction();
    }

    public void close()
    {
        database.close();
    }

    public boolean isOpen()
    {
        return database.isOpen();
    }

    public String getPath()
    {
        return database.getPath();
    }

    public int getVersion()
    {
        return database.getVersion();
    }

    public void setVersion(int version)
    {
        database.setVersion(version);
    }

    public SQLiteStatement compileStatement(String sql)
    {
        return new SQLiteStatement(database.compileStatement(sql));
    }

    public void execSQL(String sql)
    {
        database.execSQL(sql);
    }

    public void execSQL(String sql, Object[] bindArgs)
    {
        database.execSQL(sql, bindArgs);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs)
    {
        return database.rawQuery(sql, selectionArgs);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy)
    {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit)
    {
        return database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public long insert(String table, String nullColumnHack, ContentValues values)
    {
        return database.insert(table, nullColumnHack, values);
    }

    public long insertOrThrow(String table, String nullColumnHack, ContentValues values)
    {
        return database.insertOrThrow(table, nullColumnHack, values);
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflictAlgorithm)
    {
        return database.insertWithOnConflict(table, nullColumnHack, values, conflictAlgorithm);
    }

    public long replace(String table, String nullColumnHack, ContentValues values)
    {
        return database.replace(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs)
    {
        return database.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs)
    {
        return database.delete(table, whereClause, whereArgs);
    }
}
