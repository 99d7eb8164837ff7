/*
 * Wraps one SQLCipher database per subclass. buildError loads the native libraries, builds the
 * subclass through its no-argument constructor and opens it with the key through SchemaOpenHelper;
 * only when that open succeeds does it become the shared instance, and the previous one is closed.
 * The SchemaDefinition callbacks the helper calls are final and pass straight to the subclass's
 * abstract schema methods. Record methods turn DatabaseRecord rows into ContentValues and back,
 * and the raw SQL helpers read the first column of a query. Most of these methods catch their own
 * exceptions, log them and return an empty list, a default, -1 or 0.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The framework's encrypted (SQLCipher) database: opens it with a key, creates and migrates it
 * through SchemaOpenHelper, and reads and writes DatabaseRecord rows. The subclass gives the
 * schema (name, version, tables, create and upgrade steps).
 */
abstract class TRBaseDatabase implements SchemaDefinition {

    /** The open database; set by buildError once the database opens with its key. */
    static TRBaseDatabase instance;

    /**
     * Holds the application context when there is one; getContext returns it.
     */
    private Context context;
    /**
     * SQLCipher needs this key on every open, so it is passed again on each getWritableDatabase
     * call.
     */
    private String databaseKey;
    /**
     * Owns the connection. buildError sets it before the first open, and close releases it.
     */
    private SchemaOpenHelper openHelper;

    //region Schema given by the subclass

    public abstract String getDatabaseName();

    public abstract int getVersion();

    public abstract Vector<DatabaseRecord> getEntities();

    public abstract void createDatabase(SQLiteDatabase db);

    public abstract void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion);

    public abstract void onOpenDatabase(SQLiteDatabase db);

    /**
     * These four SchemaDefinition methods are final and only forward, so a subclass can give its
     * schema only through the abstract methods above.
     */
    @Override
    public final Vector<DatabaseRecord> getTables() {
        return getEntities();
    }

    @Override
    public final void migrate(SQLiteDatabase db, int lastVersion, int newVersion) {
        upgradeDatabase(db, lastVersion, newVersion);
    }

    @Override
    public final void onCreated(SQLiteDatabase db) {
        createDatabase(db);
    }

    @Override
    public final void onOpen(SQLiteDatabase db) {
        onOpenDatabase(db);
    }

    //endregion

    //region Opening

    /**
     * Opens the database of the given class with the key and makes it the shared instance.
     * Returns null on success, or the error (a wrong key reads as an incorrect password).
     */
    @Nullable
    static TRError buildError(@NonNull Context context, @NonNull Class<? extends TRBaseDatabase> type, @NonNull String key) {
        try {
            // SQLCipher's native libraries must be loaded before any database is opened with it.
            SQLiteDatabase.loadLibs(context);
            TRBaseDatabase database = newInstance(type);
            // Prefers the application context, which the static instance can keep for as long as
            // the process lives; the passed context is used only when that is null.
            database.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            database.databaseKey = key;
            database.openHelper = new SchemaOpenHelper(database.context, database);
            // Opening here checks the key and runs create or upgrade now. A bad key therefore
            // fails inside this call, and the previous shared instance stays in place.
            database.getWritableDatabase();
            // The swap happens under the class lock, and the old helper is closed before the new
            // database takes its place.
            synchronized (TRBaseDatabase.class) {
                if (instance != null) {
                    instance.close();
                }
                instance = database;
            }
            return null;
        } catch (Exception e) {
            TRLog.logError(TRBaseDatabase.class, "buildError", e);
            // Any exception from the steps above, not only a wrong key, is reported with the
            // incorrect-password code; the cause is attached.
            return new TRError(TRFrameworkError.TRFrameworkErrorInitFailureIncorrectPassword, e);
        }
    }

    /**
     * Closes the shared instance and deletes the database file of the given class. Returns null on
     * success.
     */
    @Nullable
    static TRError buildError(@NonNull Context context, @NonNull Class<? extends TRBaseDatabase> type) {
        // The shared instance is closed and cleared first, so no helper still holds the file when
        // it is deleted.
        try {
            synchronized (TRBaseDatabase.class) {
                if (instance != null) {
                    instance.close();
                    instance = null;
                }
            }
            // A fresh instance is built only to ask for the file name; it is never opened.
            context.deleteDatabase(newInstance(type).getDatabaseName());
            return null;
        } catch (Exception e) {
            TRLog.logError(TRBaseDatabase.class, "buildError", e);
            // Failures here are reported as undefined, with the cause attached.
            return new TRError(TRFrameworkError.TRFrameworkErrorUndefined, e);
        }
    }

    private void close() {
        if (openHelper != null) {
            openHelper.close();
        }
    }

    final Context getContext() {
        return context;
    }

    final SQLiteDatabase getWritableDatabase() {
        // Needs the helper that buildError sets; every record and SQL method reaches the database
        // through here.
        return openHelper.getWritableDatabase(databaseKey);
    }

    /**
     * The open helper keeps its connection; this only ends a transaction left open by the caller
     * (rolled back unless marked successful).
     */
    final void closeDatabase(@Nullable SQLiteDatabase db) {
        // A transaction still open here was not ended by the caller. endTransaction commits it
        // only if setTransactionSuccessful was called; otherwise it rolls back.
        if (db != null && db.inTransaction()) {
            db.endTransaction();
        }
    }

    //endregion

    //region Records

    @NonNull
    private static <T> T newInstance(@NonNull Class<T> type) throws Exception {
        // The type must have a constructor without parameters; setAccessible lets a private or
        // package-private one be used.
        Constructor<T> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    @NonNull
    final <T extends DatabaseRecord> ArrayList<T> queryList(@NonNull Class<T> type, @Nullable String where, @Nullable String[] whereArgs,
                                                            @Nullable String orderBy, @Nullable String limit) {
        ArrayList<T> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The template is only asked for its table name; each row then gets its own new
            // instance, filled by loadFromCursor.
            T template = newInstance(type);
            cursor = getWritableDatabase().query(template.getTableName(), null, where, whereArgs, null, null, orderBy, limit);
            while (cursor.moveToNext()) {
                T record = newInstance(type);
                record.loadFromCursor(cursor);
                list.add(record);
            }
        } catch (Exception e) {
            // On failure the rows read so far are returned, so callers may get a partial list but
            // never an exception.
            logFailure("queryList", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    @Nullable
    final <T extends DatabaseRecord> T queryOne(@NonNull Class<T> type, @Nullable String where, @Nullable String[] whereArgs, @Nullable String orderBy) {
        // The limit text "1" asks for at most one row. The result is null when there is no row or
        // the query failed.
        ArrayList<T> list = queryList(type, where, whereArgs, orderBy, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    final <T extends DatabaseRecord> long insertRecord(@NonNull Class<T> type, @NonNull T record) {
        try {
            // Returns the row id of the new row, or -1 when the insert or the open failed.
            return getWritableDatabase().insert(record.getTableName(), null, record.toContentValues());
        } catch (Exception e) {
            logFailure("insertRecord", e);
            return -1;
        }
    }

    final <T extends DatabaseRecord> long replaceRecord(@NonNull Class<T> type, @NonNull T record) {
        try {
            // Replace deletes any row that clashes on a unique key and inserts this one; returns
            // -1 on failure.
            return getWritableDatabase().replace(record.getTableName(), null, record.toContentValues());
        } catch (Exception e) {
            logFailure("replaceRecord", e);
            return -1;
        }
    }

    /** Inserts all records in one transaction; none is kept if one fails. */
    final <T extends DatabaseRecord> void insertRecords(@NonNull Class<T> type, @NonNull ArrayList<T> records) {
        // This open is outside the try, so a failure to open reaches the caller instead of being
        // logged.
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransaction();
            for (T record : records) {
                // insertOrThrow turns a failed row into an exception. That skips
                // setTransactionSuccessful, so the finally block rolls back every row of the
                // batch.
                db.insertOrThrow(record.getTableName(), null, record.toContentValues());
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            logFailure("insertRecords", e);
        } finally {
            // Ends the transaction: commit if it was marked successful, rollback otherwise.
            closeDatabase(db);
        }
    }

    /** Updates the record's own row (its where clause), or inserts it when there is none. */
    final <T extends DatabaseRecord> void saveRecord(@NonNull Class<T> type, @NonNull T record) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // Tries an update first, matched by the record's own where clause and args. Zero rows
            // updated means no such row exists, so the record is inserted, with its ContentValues
            // built again.
            int updated = db.update(record.getTableName(), record.toContentValues(), record.getWhereClause(), record.whereArgs());
            if (updated <= 0) {
                db.insert(record.getTableName(), null, record.toContentValues());
            }
        } catch (Exception e) {
            logFailure("saveRecord", e);
        }
    }

    final int deleteRows(@NonNull String table, @Nullable String where, @Nullable String[] whereArgs) {
        try {
            // Returns the number of rows deleted; 0 means either that none matched or that the
            // delete failed.
            return getWritableDatabase().delete(table, where, whereArgs);
        } catch (Exception e) {
            logFailure("deleteRows", e);
            return 0;
        }
    }

    final void clearTable(@NonNull String table) {
        // A null where clause deletes every row of the table.
        deleteRows(table, null, null);
    }

    final int countRows(@NonNull String table, @Nullable String where, @Nullable String[] whereArgs) {
        // Example: table notes with where "id > ?" gives SELECT COUNT(*) FROM notes WHERE id > ?.
        // A null or empty where leaves the WHERE off, and any failure counts as 0.
        String sql = "SELECT COUNT(*) FROM " + table + (where != null && !where.isEmpty() ? " WHERE " + where : "");
        return (int) queryLong(sql, whereArgs, 0L);
    }

    /** Counts the rows of a table matching where; a null or empty where counts them all. */
    final int countRows(@NonNull String table, @Nullable String where) {
        // No arguments are bound, so where must be literal SQL without ? placeholders.
        return countRows(table, where, null);
    }

    //endregion

    //region Raw SQL

    final void executeSql(@NonNull String sql) {
        try {
            // The statement is logged before it runs, so it shows in the debug log even when it
            // fails.
            logSql(sql);
            getWritableDatabase().execSQL(sql);
        } catch (Exception e) {
            logFailure("executeSql", e);
        }
    }

    final void executeSqlWithArgs(@NonNull String sql, @Nullable String[] args) {
        try {
            logSql(sql);
            // A null args array is replaced by an empty one.
            getWritableDatabase().execSQL(sql, args != null ? args : new Object[0]);
        } catch (Exception e) {
            logFailure("executeSqlWithArgs", e);
        }
    }

    final int queryInt(@NonNull String sql, int defaultValue) {
        // The long is narrowed to int, so a value outside the int range wraps.
        return (int) queryLong(sql, null, defaultValue);
    }

    final long queryLong(@NonNull String sql, @Nullable String[] args, long defaultValue) {
        Cursor cursor = null;
        try {
            cursor = getWritableDatabase().rawQuery(sql, args);
            // Only the first column of the first row is read. No row, a NULL value or an exception
            // all give defaultValue.
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            logFailure("queryLong", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return defaultValue;
    }

    @Nullable
    final String queryString(@NonNull String sql, @Nullable String[] args, @Nullable String defaultValue) {
        Cursor cursor = null;
        try {
            cursor = getWritableDatabase().rawQuery(sql, args);
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                // Follows the same rule as queryLong: the first column of the first row, else
                // defaultValue.
                return cursor.getString(0);
            }
        } catch (Exception e) {
            logFailure("queryString", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return defaultValue;
    }

    @Nullable
    final byte[] queryBytes(@NonNull String sql, @Nullable String[] args) {
        Cursor cursor = null;
        try {
            cursor = getWritableDatabase().rawQuery(sql, args);
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                // Returns null when there is no row, the value is NULL or the query failed.
                return cursor.getBlob(0);
            }
        } catch (Exception e) {
            logFailure("queryBytes", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    @NonNull
    final ArrayList<Long> queryLongList(@NonNull String sql, @Nullable String[] args) {
        ArrayList<Long> list = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getWritableDatabase().rawQuery(sql, args);
            while (cursor.moveToNext()) {
                // Adds one entry per row from the first column; NULL values stay as null entries,
                // so the list has one entry per row read.
                list.add(cursor.isNull(0) ? null : cursor.getLong(0));
            }
        } catch (Exception e) {
            logFailure("queryLongList", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /** The LIMIT text for rows offset .. offset + count - 1. */
    @NonNull
    static String buildLimit(long offset, long count) {
        // Example: offset 20 and count 10 give "20,10", SQLite's LIMIT offset,count form, which
        // selects rows 20 to 29. Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%d,%d", offset, count);
    }

    /** Writes every row of a table to the debug log, headed by label. */
    final void dumpTable(@NonNull String table, @NonNull String label) {
        Cursor cursor = null;
        try {
            cursor = getWritableDatabase().rawQuery("SELECT * FROM " + table, null);
            // DatabaseUtils formats every row and column of the cursor as one block of text.
            TRLog.logDebug(getClass(), "dumpTable", label + ": " + table + "\n" + DatabaseUtils.dumpCursorToString(cursor));
        } catch (Exception e) {
            logFailure("dumpTable", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    //endregion

    //region Logging

    final void logSql(@NonNull String sql) {
        // Logs at debug level, tagged with the subclass.
        TRLog.logDebug(getClass(), "logSql", sql);
    }

    final void logFailure(@NonNull String method, @NonNull Exception e) {
        // Logs at error level, with the failing method's name and the exception.
        TRLog.logError(getClass(), method, e);
    }

    //endregion
}
