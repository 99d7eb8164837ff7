/*
 * Opens the database of a UUDatabase through SQLCipher, encrypting it with a per-database password
 * kept in private SharedPreferences. openDatabase fetches or creates that password and opens
 * through OpenHelper, which sends create, open and upgrade callbacks to handleCreate, handleOpen
 * and handleMigrate as WrappedDatabase adapters. WrappedDatabase forwards every UUSQLiteDatabase
 * call to the SQLCipher database, and its compiled statements come back wrapped in
 * SPSQLCipherStatement. When SQLCipher reports corruption, CorruptionHandler closes the database,
 * deletes its file, closes this UUDatabase and then calls handleDatabaseCorruption.
 */
package supra.framework.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

import net.sqlcipher.DatabaseErrorHandler;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

import supra.framework.logging.SPLog;

import uu.toolbox.core.UURandom;
import uu.toolbox.data.UUDatabase;
import uu.toolbox.data.UUDatabaseDefinition;
import uu.toolbox.data.UUSQLiteDatabase;
import uu.toolbox.data.UUSQLiteStatement;

public class SPSQLCipherDatabase extends UUDatabase
{
    /**
     * The flag is static, so native libraries are loaded at most once per process for all
     * instances.
     */
    private static boolean libsLoaded;
    /**
     * One preferences file, named after this class, is shared by all instances; each password is
     * kept apart by a key that includes the database name.
     */
    private final SharedPreferences preferences;

    protected SPSQLCipherDatabase(@NonNull Context applicationContext, @NonNull UUDatabaseDefinition definition)
    {
        super(applicationContext, definition);

        // Native libraries must be loaded before any SQLCipher database is opened, which is why
        // this happens in the constructor.
        loadNativeLibs(applicationContext);
        preferences = applicationContext.getSharedPreferences(SPSQLCipherDatabase.class.getName(), Context.MODE_PRIVATE);
    }

    private static void loadNativeLibs(@NonNull Context applicationContext)
    {
        if (libsLoaded == false)
        {
            SQLiteDatabase.loadLibs(applicationContext);
            libsLoaded = true;
        }
    }

    /**
     * The first call for a database name generates a random UUID and stores it under
     * "PasswordKey-<name>"; later calls return the stored value. If any exception is thrown, a
     * fresh random UUID is returned without being saved.
     */
    @NonNull
    protected String databasePassword()
    {
        String id = null;

        try
        {
            String key = "PasswordKey-" + getDatabaseDefinition().getDatabaseName();

            id = preferences.getString(key, null);

            // If there is no stored password yet, make a new one.
            if (id == null)
            {
                id = UURandom.randomUuidString();
                // apply() writes to disk asynchronously, but the in-memory preferences update at
                // once, so the next getString call sees the new value.
                preferences.edit().putString(key, id).apply();
            }
        }
        catch (Exception ex)
        {
            Log.wtf(getClass().getName(), "Error getting database password!!!", ex);
            SPLog.logFatal("SPSQLCipherDatabase", "Error getting database password for db: " + getDatabaseDefinition().getDatabaseName() + ", ex: " + ex.getMessage());

            id = UURandom.randomUuidString();
        }

        return id;
    }

    @NonNull
    @Override
    protected UUSQLiteDatabase openDatabase()
    {
        CorruptionHandler corruptionHandler = new CorruptionHandler();
        // getWritableDatabase with the password triggers the OpenHelper onCreate, onUpgrade and
        // onOpen callbacks as needed before it returns.
        SQLiteDatabase database = new OpenHelper(getApplicationContext(), getDatabaseDefinition(), corruptionHandler).getWritableDatabase(databasePassword());
        UUSQLiteDatabase openedDatabase = new WrappedDatabase(database);

        return openedDatabase;
    }


    /**
     * Called when the database has been reported as corrupted.
     * By then the corrupted database has been closed and its file deleted;
     * the wrapped database object is passed in for reference.
     */
    @SuppressWarnings("WeakerAccess")
    protected void handleDatabaseCorruption(@Nullable UUSQLiteDatabase database)
    {
        // Default implementation does nothing
    }

    /**
     * Passes no cursor factory and no database hook. Only the database name, the version and the
     * corruption handler come from this class.
     */
    private final class OpenHelper extends SQLiteOpenHelper
    {
        private OpenHelper(Context applicationContext, UUDatabaseDefinition databaseDefinition, DatabaseErrorHandler corruptionHandler)
        {
            super(applicationContext, databaseDefinition.getDatabaseName(), null, databaseDefinition.getVersion(), null, corruptionHandler);
        }

        @Override
        public void onCreate(SQLiteDatabase database)
        {
            UUSQLiteDatabase wrapper = new WrappedDatabase(database);
            handleCreate(wrapper);
        }

        @Override
        public void onOpen(SQLiteDatabase database)
        {
            UUSQLiteDatabase wrapper = new WrappedDatabase(database);
            handleOpen(wrapper);
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
        {
            UUSQLiteDatabase wrapper = new WrappedDatabase(database);
            handleMigrate(wrapper, oldVersion, newVersion);
        }
    }

    /**
     * A new wrapper is made for each callback and each open, all delegating to the same underlying
     * SQLCipher database object.
     */
    private final class WrappedDatabase implements UUSQLiteDatabase
    {
        private SQLiteDatabase database;

        private WrappedDatabase(SQLiteDatabase database)
        {
            this.database = database;
        }

        @Override
        public void beginTransaction()
        {
            database.beginTransaction();
        }

        @Override
        public void close()
        {
            database.close();
        }

        @Override
        public UUSQLiteStatement compileStatement(@NonNull String sql)
        {
            // Each compiled statement is wrapped so callers only see the UUSQLiteStatement
            // interface.
            SQLiteStatement statement = database.compileStatement(sql);
            SPSQLCipherStatement cipherStatement = new SPSQLCipherStatement(statement);

            return cipherStatement;
        }

        @Override
        public int delete(String tableName, String whereClause, String[] whereArgs)
        {
            return database.delete(tableName, whereClause, whereArgs);
        }

        @Override
        public void endTransaction()
        {
            database.endTransaction();
        }

        @Override
        public void execSQL(String sql, Object[] args)
        {
            // A null args array selects the single-argument execSQL overload instead of passing
            // null as bindings.
            if (args == null)
            {
                database.execSQL(sql);
            }
            else
            {
                database.execSQL(sql, args);
            }
        }

        @Override
        public int getVersion()
        {
            return database.getVersion();
        }

        @Override
        public long insert(String tableName, String nullColumnHack, ContentValues values)
        {
            return database.insert(tableName, nullColumnHack, values);
        }

        @Override
        public Cursor query(String tableName, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit)
        {
            return database.query(tableName, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        }

        @Override
        public Cursor rawQuery(String sql, String[] selectionArgs)
        {
            return database.rawQuery(sql, selectionArgs);
        }

        @Override
        public long replace(String tableName, String nullColumnHack, ContentValues values)
        {
            return database.replace(tableName, nullColumnHack, values);
        }

        @Override
        public void setTransactionSuccessful()
        {
            database.setTransactionSuccessful();
        }

        @Override
        public int update(String tableName, ContentValues values, String whereClause, String[] whereArgs)
        {
            return database.update(tableName, values, whereClause, whereArgs);
        }
    }

    /**
     * Runs when SQLCipher reports corruption. It closes the database, deletes its file, closes
     * this UUDatabase and then calls the subclass hook, in that order.
     */
    private final class CorruptionHandler implements DatabaseErrorHandler
    {
        private final String logTag = CorruptionHandler.class.getSimpleName();

        /**
         * Closing first means the file is not deleted while this database object still has it
         * open. A failure to close is logged and ignored so that the deletion still goes ahead.
         */
        private void closeCorruptedDatabase(SQLiteDatabase database)
        {
            // Close the corrupted database if it is still open before its file is deleted.
            if (database.isOpen())
            {
                Log.e(logTag, "Database object for corrupted database is already open, closing");
                SPLog.logInfo("SPSQLCipherDatabase", "Database object for corrupted database is already open, closing");

                try
                {
                    database.close();
                }
                catch (Exception closeException)
                {
                    Log.e(logTag, "Exception closing Database object for corrupted database, ignored", closeException);
                    SPLog.logWarning("SPSQLCipherDatabase", "Exception closing Database object for corrupted database, ignored: " + closeException.getMessage());
                }
            }
        }

        private void deleteDatabaseFile(String fileName)
        {
            // In-memory and blank paths have no file to delete. The comparison ignores case, so
            // ":MEMORY:" is also skipped.
            if (fileName.equalsIgnoreCase(":memory:") || fileName.trim().length() == 0)
            {
                return;
            }
            Log.e(logTag, "deleting the database file: " + fileName);
            SPLog.logInfo("SPSQLCipherDatabase", "deleting the database file: " + fileName);

            try
            {
                // The boolean result of File.delete is ignored, so a delete that fails without
                // throwing is not logged.
                new File(fileName).delete();
            }
            catch (Exception e)
            {
                /* print warning and ignore exception */
                Log.w(logTag, "delete failed: " + e.getMessage());
                SPLog.logWarning("SPSQLCipherDatabase", "delete failed: " + e.getMessage());
            }
        }

        @Override
        public void onCorruption(SQLiteDatabase database)
        {
            Log.e(logTag, "Corruption reported by sqlite on database, deleting: " + database.getPath());
            SPLog.logFatal("SPSQLCipherDatabase", "Corruption reported by sqlite on database: " + database.getPath());
            closeCorruptedDatabase(database);
            deleteDatabaseFile(database.getPath());
            // Calls the enclosing UUDatabase's closeDatabase after the file is gone, before
            // subclasses are told.
            closeDatabase();
            // The hook receives a wrapper around the database object that was already closed
            // above.
            handleDatabaseCorruption(new WrappedDatabase(database));
        }
    }
}
