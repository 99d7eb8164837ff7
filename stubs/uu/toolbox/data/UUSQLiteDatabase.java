// Stand-in for the uu.toolbox library: the SQLite connection seam that UUDatabase works through.
package uu.toolbox.data;

import android.content.ContentValues;
import android.database.Cursor;

public interface UUSQLiteDatabase
{
    void beginTransaction();

    void setTransactionSuccessful();

    void endTransaction();

    void close();

    UUSQLiteStatement compileStatement(String sql);

    int delete(String tableName, String whereClause, String[] whereArgs);

    void execSQL(String sql, Object[] args);

    int getVersion();

    long insert(String tableName, String nullColumnHack, ContentValues values);

    long replace(String tableName, String nullColumnHack, ContentValues values);

    int update(String tableName, ContentValues values, String whereClause, String[] whereArgs);

    Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit);

    Cursor rawQuery(String sql, String[] selectionArgs);
}
