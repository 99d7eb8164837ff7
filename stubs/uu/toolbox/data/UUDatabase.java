// Stand-in for the uu.toolbox library: a database of UUDataModel tables, with create/migrate and the query, insert, upsert, bulk and delete helpers.
package uu.toolbox.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import uu.toolbox.core.UUCloseable;
import uu.toolbox.core.UUListDelegate;
import uu.toolbox.core.UUObjectDelegate;
import uu.toolbox.core.UUThread;
import uu.toolbox.core.j;
import uu.toolbox.core.l;
import uu.toolbox.logging.UULog;

public abstract class UUDatabase
{
    private final Context applicationContext;
    private final UUDatabaseDefinition databaseDefinition;
    private UUSQLiteDatabase database;

    protected UUDatabase(Context context, UUDatabaseDefinition databaseDefinition)
    {
        this.applicationContext = context.getApplicationContext();
        this.databaseDefinition = databaseDefinition;
    }

    // region Open, create and migrate

    // Opens (creating or migrating as needed) and returns the connection; called once, the result is kept.
    protected abstract UUSQLiteDatabase openDatabase();

    protected Context getApplicationContext()
    {
        return applicationContext;
    }

    protected UUDatabaseDefinition getDatabaseDefinition()
    {
        return databaseDefinition;
    }

    public int getDatabaseVersion()
    {
        return databaseDefinition.getVersion();
    }

    public synchronized UUSQLiteDatabase getReadWriteDatabase()
    {
        if (database == null)
        {
            database = openDatabase();
        }
        return database;
    }

    public synchronized void closeDatabase()
    {
        if (database != null)
        {
            try
            {
                database.close();
            }
            catch (Exception ex)
            {
                logException("closeDatabase", ex);
            }
            database = null;
        }
    }

    public synchronized void deleteDatabase()
    {
        closeDatabase();
        applicationContext.deleteDatabase(databaseDefinition.getDatabaseName());
    }

    protected void handleCreate(UUSQLiteDatabase db)
    {
        int version = getDatabaseVersion();
        for (UUDataModel model : databaseDefinition.getDataModels(version))
        {
            if (!model.getColumnMap(version).isEmpty())
            {
                String sql = UUSql.buildCreateSql(model, version);
                UULog.debug(getClass(), "handleCreate", sql);
                db.execSQL(sql, null);
            }
        }

        handlePostCreate(db, version);
    }

    protected void handlePostCreate(UUSQLiteDatabase db, int newVersion)
    {
    }

    protected void handleOpen(UUSQLiteDatabase db)
    {
    }

    // Creates the tables that are missing and adds the columns that are missing; existing rows stay.
    protected void handleMigrate(UUSQLiteDatabase db, int oldVersion, int newVersion)
    {
        for (UUDataModel model : databaseDefinition.getDataModels(newVersion))
        {
            String table = model.getTableName();
            HashMap<?, ?> columns = model.getColumnMap(newVersion);
            if (columns.isEmpty())
            {
                continue;
            }

            if (!doesTableExist(db, table))
            {
                db.execSQL(UUSql.buildCreateSql(model, newVersion), null);
                continue;
            }

            for (Object key : columns.keySet())
            {
                String column = String.valueOf(key);
                if (!UUDataModel.ROWID.equalsIgnoreCase(column) && !doesColumnExist(db, table, column))
                {
                    String sql = String.format(Locale.US, "ALTER TABLE %s ADD COLUMN %s %s;", table, column, columns.get(key));
                    UULog.debug(getClass(), "handleMigrate", sql);
                    db.execSQL(sql, null);
                }
            }
        }

        handlePostUpgrade(db, oldVersion, newVersion);
    }

    protected void handlePostUpgrade(UUSQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    protected void logException(String method, Exception ex)
    {
        UULog.error(getClass(), method, ex);
    }

    // endregion

    // region Schema queries

    public boolean doesTableExist(String tableName)
    {
        return doesTableExist(getReadWriteDatabase(), tableName);
    }

    private boolean doesTableExist(UUSQLiteDatabase db, String tableName)
    {
        Cursor c = null;
        try
        {
            c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { tableName });
            return c.moveToFirst();
        }
        catch (Exception ex)
        {
            logException("doesTableExist", ex);
            return false;
        }
        finally
        {
            UUCloseable.safeClose(c);
        }
    }

    public boolean doesColumnExist(UUSQLiteDatabase db, String tableName, String columnName)
    {
        Cursor c = null;
        try
        {
            c = db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
            int nameIndex = c.getColumnIndex("name");
            while (c.moveToNext())
            {
                if (columnName.equalsIgnoreCase(c.getString(nameIndex)))
                {
                    return true;
                }
            }
            return false;
        }
        catch (Exception ex)
        {
            logException("doesColumnExist", ex);
            return false;
        }
        finally
        {
            UUCloseable.safeClose(c);
        }
    }

    // endregion

    // region SQL execution

    public void execSql(String sql)
    {
        execSql(sql, null);
    }

    public void execSql(String sql, Object[] args)
    {
        try
        {
            getReadWriteDatabase().execSQL(sql, args);
        }
        catch (Exception ex)
        {
            logException("execSql", ex);
        }
    }

    // Each line runs on its own, in order; a failing line is logged and the rest still run.
    public void execSqlLines(ArrayList<String> lines)
    {
        for (String line : lines)
        {
            execSql(line);
        }
    }

    public void safeEndTransaction(UUSQLiteDatabase db)
    {
        try
        {
            if (db != null)
            {
                db.endTransaction();
            }
        }
        catch (Exception ex)
        {
            logException("safeEndTransaction", ex);
        }
    }

    // endregion

    // region Counting and deleting

    public <T extends UUDataModel> int count(Class<T> type)
    {
        return count(type, null, null);
    }

    public <T extends UUDataModel> int count(Class<T> type, String where, String[] whereArgs)
    {
        return count(UUDataModel.newInstance(type).getTableName(), where, whereArgs);
    }

    public int count(String tableName, String where, String[] whereArgs)
    {
        String sql = "SELECT COUNT(*) FROM " + tableName + ((where != null && !where.isEmpty()) ? " WHERE " + where : "");
        return querySingleIntCell(sql, whereArgs, 0);
    }

    public void delete(String tableName, String where, String[] whereArgs)
    {
        try
        {
            getReadWriteDatabase().delete(tableName, where, whereArgs);
        }
        catch (Exception ex)
        {
            logException("delete", ex);
        }
    }

    public void delete(String tableName, String where, String[] whereArgs, boolean unused)
    {
        delete(tableName, where, whereArgs);
    }

    public <T extends UUDataModel> void truncateTable(Class<T> type)
    {
        truncateTable(UUDataModel.newInstance(type).getTableName());
    }

    public void truncateTable(String tableName)
    {
        delete(tableName, null, null);
    }

    public <T extends UUDataModel> void deleteObject(Class<T> type, T object)
    {
        delete(object.getTableName(), object.getPrimaryKeyWhereClause(), object.getPrimaryKeyWhereArgs());
    }

    public <T extends UUDataModel> void deleteObjectList(Class<T> type, ArrayList<T> list)
    {
        UUSQLiteDatabase db = getReadWriteDatabase();
        try
        {
            db.beginTransaction();
            for (T object : list)
            {
                db.delete(object.getTableName(), object.getPrimaryKeyWhereClause(), object.getPrimaryKeyWhereArgs());
            }
            db.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            logException("deleteObjectList", ex);
        }
        finally
        {
            safeEndTransaction(db);
        }
    }

    // endregion

    // region Insert and update

    // Returns the stored object (with its new row id filled in), or null when the insert failed.
    public <T extends UUDataModel> T insertObject(Class<T> type, T object)
    {
        try
        {
            return insert(getReadWriteDatabase(), object.getTableName(), object) ? object : null;
        }
        catch (Exception ex)
        {
            logException("insertObject", ex);
            return null;
        }
    }

    private boolean insert(UUSQLiteDatabase db, String tableName, UUDataModel object)
    {
        long rowId = db.insert(tableName, null, object.getContentValues(getDatabaseVersion()));
        if (rowId != -1)
        {
            UUDataModel.fillRowId(object, rowId);
        }
        return rowId != -1;
    }

    // An upsert: updates the row that the primary key clause finds, or inserts it when there is none.
    public <T extends UUDataModel> T updateObject(Class<T> type, T object)
    {
        try
        {
            String where = object.getPrimaryKeyWhereClause();
            if (where != null)
            {
                ContentValues cv = object.getContentValues(getDatabaseVersion());
                int updated = getReadWriteDatabase().update(object.getTableName(), cv, where, object.getPrimaryKeyWhereArgs());
                if (updated > 0)
                {
                    return object;
                }
            }

            return insertObject(type, object);
        }
        catch (Exception ex)
        {
            logException("updateObject", ex);
            return null;
        }
    }

    public <T extends UUDataModel> void bulkInsert(Class<T> type, ArrayList<T> list)
    {
        bulkInsert(type, UUDataModel.newInstance(type).getTableName(), list);
    }

    public <T extends UUDataModel> void bulkInsert(Class<T> type, String tableName, ArrayList<T> list)
    {
        bulkWrite(tableName, list, false);
    }

    // Replaces the table's contents with the list.
    public <T extends UUDataModel> void bulkReplace(Class<T> type, ArrayList<T> list)
    {
        bulkWrite(UUDataModel.newInstance(type).getTableName(), list, true);
    }

    public <T extends UUDataModel> void bulkReplace(Class<T> type, ArrayList<T> list, boolean unused)
    {
        bulkReplace(type, list);
    }

    private <T extends UUDataModel> void bulkWrite(String tableName, ArrayList<T> list, boolean clearFirst)
    {
        UUSQLiteDatabase db = getReadWriteDatabase();
        try
        {
            db.beginTransaction();
            if (clearFirst)
            {
                db.delete(tableName, null, null);
            }

            if (list != null)
            {
                for (T object : list)
                {
                    insert(db, tableName, object);
                }
            }
            db.setTransactionSuccessful();
        }
        catch (Exception ex)
        {
            logException("bulkWrite", ex);
        }
        finally
        {
            safeEndTransaction(db);
        }
    }

    // endregion

    // region Object queries

    public <T extends UUDataModel> T querySingleObject(Class<T> type, String where, String[] whereArgs, String orderBy)
    {
        ArrayList<T> list = queryMultipleObjects(type, where, whereArgs, orderBy, "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public <T extends UUDataModel> void querySingleObject(Class<T> type, String where, String[] whereArgs, String orderBy, UUObjectDelegate<T> delegate)
    {
        UUThread.runOnBackgroundThread(() -> l.b(delegate, querySingleObject(type, where, whereArgs, orderBy)));
    }

    // Never null. Selects the model's columns by name, so a declared rowid column is read back too.
    public <T extends UUDataModel> ArrayList<T> queryMultipleObjects(Class<T> type, String where, String[] whereArgs, String orderBy, String limit)
    {
        ArrayList<T> list = new ArrayList<>();
        Cursor c = null;
        try
        {
            T model = UUDataModel.newInstance(type);
            String[] columns = UUSql.getColumnNames(model, getDatabaseVersion());
            c = getReadWriteDatabase().query(model.getTableName(), (columns.length > 0) ? columns : null, where, whereArgs, null, null, orderBy, limit);
            fillList(type, c, list);
        }
        catch (Exception ex)
        {
            logException("queryMultipleObjects", ex);
        }
        finally
        {
            UUCloseable.safeClose(c);
        }
        return list;
    }

    public <T extends UUDataModel> void queryMultipleObjects(Class<T> type, String where, String[] whereArgs, String orderBy, String limit, UUListDelegate<T> delegate)
    {
        UUThread.runOnBackgroundThread(() -> j.b(delegate, queryMultipleObjects(type, where, whereArgs, orderBy, limit)));
    }

    public <T extends UUDataModel> ArrayList<T> rawQueryMultipleObjects(Class<T> type, String sql, String[] args)
    {
        ArrayList<T> list = new ArrayList<>();
        Cursor c = null;
        try
        {
            c = getReadWriteDatabase().rawQuery(sql, args);
            fillList(type, c, list);
        }
        catch (Exception ex)
        {
            logException("rawQueryMultipleObjects", ex);
        }
        finally
        {
            UUCloseable.safeClose(c);
        }
        return list;
    }

    public <T extends UUDataModel> void rawQueryMultipleObjects(Class<T> type, String sql, String[] args, UUListDelegate<T> delegate)
    {
        UUThread.runOnBackgroundThread(() -> j.b(delegate, rawQueryMultipleObjects(type, sql, args)));
    }

    // Each row is keyed by the model's getHashKey(cursor).
    public <T extends UUDataModel> void rawQueryMultipleHashObjects(Class<T> type, String sql, String[] args, UUObjectDelegate<HashMap<String, T>> delegate)
    {
        UUThread.runOnBackgroundThread(() ->
        {
            HashMap<String, T> map = new HashMap<>();
            Cursor c = null;
            try
            {
                c = getReadWriteDatabase().rawQuery(sql, args);
                while (c.moveToNext())
                {
                    T object = UUDataModel.newInstance(type);
                    object.fillFromCursor(c);
                    map.put(object.getHashKey(c), object);
                }
            }
            catch (Exception ex)
            {
                logException("rawQueryMultipleHashObjects", ex);
            }
            finally
            {
                UUCloseable.safeClose(c);
            }
            l.b(delegate, map);
        });
    }

    private <T extends UUDataModel> void fillList(Class<T> type, Cursor c, ArrayList<T> list)
    {
        while (c.moveToNext())
        {
            T object = UUDataModel.newInstance(type);
            object.fillFromCursor(c);
            list.add(object);
        }
    }

    // endregion

    // region Cell and column queries

    public int querySingleIntCell(String sql, String[] args, int defaultValue)
    {
        Cursor c = null;
        try
        {
            c = getReadWriteDatabase().rawQuery(sql, args);
            return (c.moveToFirst() && !c.isNull(0)) ? c.getInt(0) : defaultValue;
        }
        catch (Exception ex)
        {
            logException("querySingleIntCell", ex);
            return defaultValue;
        }
        finally
        {
            UUCloseable.safeClose(c);
        }
    }

    public String querySingleStringCell(String sql, String[] args, String defaultValue)
    {
        Cursor c = null;
        try
        {
            c = getReadWriteDatabase().rawQuery(sql, args);
            return (c.moveToFirst() && !c.isNull(0)) ? c.getString(0) : defaultValue;
        }
        catch (Exception ex)
        {
            logException("querySingleStringCell", ex);
            return defaultValue;
        }
        finally
        {
            UUCloseable.safeClose(c);
        }
    }

    public ArrayList<String> listSingleStringColumn(String sql, String[] args)
    {
        ArrayList<String> list = new ArrayList<>();
        Cursor c = null;
        try
        {
            c = getReadWriteDatabase().rawQuery(sql, args);
            while (c.moveToNext())
            {
                list.add(c.getString(0));
            }
        }
        catch (Exception ex)
        {
            logException("listSingleStringColumn", ex);
        }
        finally
        {
            UUCloseable.safeClose(c);
        }
        return list;
    }

    public HashSet<Long> rawQueryLongColumn(String sql, String column)
    {
        HashSet<Long> set = new HashSet<>();
        Cursor c = null;
        try
        {
            c = getReadWriteDatabase().rawQuery(sql, null);
            int index = c.getColumnIndex(column);
            while (index >= 0 && c.moveToNext())
            {
                set.add(c.getLong(index));
            }
        }
        catch (Exception ex)
        {
            logException("rawQueryLongColumn", ex);
        }
        finally
        {
            UUCloseable.safeClose(c);
        }
        return set;
    }

    // endregion
}
