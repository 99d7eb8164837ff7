/*
 * Stores the app's records in two SQLite databases behind the LocalDatabase API.
 * getDatabaseByRecordStore sends record store ids 17 through 26 to mlsDatabase and every other id
 * to database. Generic stores keep one binary Data blob per row; these are read whole, then
 * filtered and insertion-sorted in memory. Roster and listing tables are instead filled column by
 * column from pipe- and caret-delimited text, with each row keyed by an MD5 HashId so that later
 * delete or hotsheet batches can find it. Each method opens a handle and closes it in finally,
 * except the cursor methods, which keep cursorDB open until the next cursor call; roster and
 * listing counts live in shared preferences.
 */
package com.brivono.fs.ekey.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.brivono.fs.ekey.core.CalendarTime;
import com.brivono.fs.ekey.core.ClientProfile;
import com.brivono.fs.ekey.core.CoreTools;
import com.brivono.fs.ekey.core.Event;
import com.brivono.fs.ekey.core.EventCode;
import com.brivono.fs.ekey.core.FieldHeader;
import com.brivono.fs.ekey.core.IEventListener;
import com.brivono.fs.ekey.core.KeyConfig;
import com.brivono.fs.ekey.core.KeyboxActivity;
import com.brivono.fs.ekey.core.Listing;
import com.brivono.fs.ekey.core.MarketArea;
import com.brivono.fs.ekey.core.MarketAreaField;
import com.brivono.fs.ekey.core.Roster;
import com.brivono.fs.ekey.core.SearchCriteria;
import com.brivono.fs.ekey.server.AndroidMarketAreaClient;
import com.brivono.fs.ekey.server.AndroidUploadVersionsISP;
import com.brivono.fs.ekey.server.InfoSourceProvider;
import com.brivono.fs.ekey.server.MarketAreaClient;
import com.brivono.fs.ekey.server.MetaDataDefinition;
import com.brivono.fs.ekey.server.ReceiverParser;
import com.brivono.fs.ekey.server.UploadVersionsISP;
import com.brivono.fs.ekey.tools.AndroidDeviceTools;
import com.brivono.fs.ekey.tools.AppLog;
import com.brivono.fs.ekey.tools.BitConverter;
import com.brivono.fs.ekey.tools.IBitConvertible;
import com.brivono.fs.ekey.ui.UiTools;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Record-store ids passed to the methods are turned into table names by getName and into a
 * database by getDatabaseByRecordStore, so the two must agree on which tables live in the MLS
 * database.
 */
public class AndroidLocalDatabase extends LocalDatabase
{
    /**
     * File name of the main database, which holds every record store outside the 17 to 26 range.
     */
    public static final String DATABASE_NAME        = "eKeyDb";
    /**
     * File name of the second database, opened with the external-storage flag set; it holds stores
     * 17 through 26, including the roster, listing and personal listing tables.
     */
    public static final String MLS_DATABASE_NAME    = "MLSeKeyDb";
    /**
     * Shared-preference key for the listing row count, raised and lowered by writeRawListings and
     * reset to 0 whenever the listing table or MLS database is dropped.
     */
    public static final String LISTING_COUNT_PREF   = "listingCount";
    /**
     * Shared-preference key for the roster row count; doesRosterDbExist and getRosterCount read
     * this value instead of querying the table.
     */
    public static final String ROSTER_COUNT_PREF    = "rosterCount";
    public static final int    DATABASE_VERSION     = 1;
    private static final String TAG                 = "eKEY";
    /**
     * Asset file read by copyDemoDatabase to fill both databases with demo content.
     */
    public static final String DEMO_DATABASE_FILNAME  = "DemoData.xml";

    protected int rosterRecordsProcessed = 0;
    /**
     * Helper for the main database; its context is also the one used for every shared-preference
     * read and write in this class.
     */
    private EKeySqlLiteDatabase database;
    /**
     * Helper for the MLS database; its external-storage state decides includeProInfoSources and
     * externalStorageAvailable.
     */
    private EKeySqlLiteDatabase mlsDatabase;
    private int concurrentQueries = 0; // suffix that keeps the temporary roster table names unique

    /**
     * Both helpers receive the same record store name list; the boolean last argument is the only
     * difference between them besides name and version.
     */
    public AndroidLocalDatabase(IEventListener eventListener, Context context)
    {
        super(eventListener);
        String[] recordStoreNames = listRecordStoreNames();

        database = new EKeySqlLiteDatabase(context,
                DATABASE_NAME,
                DATABASE_VERSION,
                recordStoreNames,
                false);

        mlsDatabase = new EKeySqlLiteDatabase(context,
                MLS_DATABASE_NAME,
                1,
                recordStoreNames,
                true);

        if (!mlsDatabase.externalStorageAvailable())
        {
            // warn that the MLS database has no external storage
            postEvent(new Event(EventCode.EXTERNAL_STORAGE_NOT_FOUND));
        }
    }

    @Override
    public void resetKey()
    {
        AppLog.clearLog();
        database.deleteDatabase();
        mlsDatabase.deleteDatabase();
    }

    @Override
    protected boolean hasRecord(int recordStoreId, IRecordFilter filter, IRecordComparator sorter)
    {
        // Loads and converts every matching record only to test whether the list is empty, so the
        // cost grows with the table size; a read failure yields null and therefore false.
        Vector records = getAllRecords(recordStoreId, filter, sorter, new BinaryConvertible(10240));
        return records != null && records.size() > 0;
    }

    /**
     * Copies the first record in sorter order into databuf starting at offset and returns its byte
     * length; databuf must have room for the whole record or arraycopy throws. Returns -7 when
     * nothing matches or the read fails.
     */
    @Override
    protected int internalGetFirstRecord(int recordStoreId, IRecordFilter filter, IRecordComparator sorter, byte[] databuf, int offset)
    {
        int returnCode;
        Vector records = getAllRecords(recordStoreId, filter, sorter, new BinaryConvertible(10240));

        if (records != null && records.size() > 0)
        {
            BinaryConvertible firstRecord = (BinaryConvertible)records.elementAt(0);
            System.arraycopy(firstRecord.data, 0, databuf, offset, firstRecord.data.length);
            returnCode = firstRecord.data.length;
        }
        else
        {
            returnCode = -7;
        }
        return returnCode;
    }

    /**
     * Returns the first matching record's byte array itself rather than a copy into a caller
     * buffer; the wrapper, when given, is set to 0 on a hit and -7 otherwise, and null is returned
     * in the miss case.
     */
    @Override
    protected byte[] internalGetFirstRecordDynamic(int recordStoreId, IRecordFilter filter, IRecordComparator sorter, IntWrapper returnCodeWrapper)
    {
        byte[] returnValue = null;
        int returnCode = -7;
        Vector records = getAllRecords(recordStoreId, filter, sorter, new BinaryConvertible(10240));
        if (records != null && records.size() > 0)
        {
            returnValue = ((BinaryConvertible)records.elementAt(0)).data;
            returnCode = 0;
        }
        if (returnCodeWrapper != null)
        {
            returnCodeWrapper.data = returnCode;
        }
        return returnValue;
    }

    /**
     * Reads every Data blob of the table, keeps those the filter accepts (all when filter is
     * null), orders them with insertRecord using the sorter, and only after the database is closed
     * turns each blob into a fresh object made by converter.create(). On any exception the wrapper
     * gets the error code and the method returns null instead of a partial list.
     */
    @Override
    protected synchronized Vector internalGetAllRecords(int recordStoreId, IRecordFilter filter, IRecordComparator sorter, IBitConvertible converter, IntWrapper returnCodeWrapper)
    {
        int returnCode = 0;
        Vector returnValue = new Vector();
        SQLiteDatabase sqlDatabase = null;
        Cursor recordCursor = null;

        try
        {
            logOpen("internalGetAllRecords", getName(recordStoreId));
            sqlDatabase = getDatabaseByRecordStore(recordStoreId);
            // All rows are fetched with no WHERE clause; filtering happens in Java because the
            // filter works on the raw blob bytes.
            recordCursor = sqlDatabase.query(getName(recordStoreId), new String[]{"Data"}, null, null, null, null, null);

            while (recordCursor.moveToNext())
            {
                byte[] data = recordCursor.getBlob(0);
                boolean recordPassesFilter = true;
                if (filter != null)
                {
                    recordPassesFilter = filter.matches(data);
                }
                if (recordPassesFilter)
                {
                    insertRecord(returnValue, data, sorter, 0);
                }
            }
        }
        catch (Exception ex)
        {
            returnCode = getDBErrorCodeFromException(ex);
            returnValue = null;
            logError("internalGetAllRecords", ex);
        }
        finally
        {
            // The cursor is closed before its database so no open cursor outlives the handle.
            closeCursor(recordCursor);
            logClose("internalGetAllRecords", getName(recordStoreId));
            closeDatabase(sqlDatabase, false);
        }

        if (returnCodeWrapper != null)
        {
            returnCodeWrapper.data = returnCode;
        }

        Vector returnValueObjectVector = null;
        if (returnValue != null)
        {
            returnValueObjectVector = new Vector();
            int vectorSize = returnValue.size();
            for (int i = 0; i < vectorSize; i++)
            {
                byte[] data = (byte[]) returnValue.elementAt(i);
                // converter is used only as a factory; each record gets its own new object filled
                // from offset 0 of its blob.
                IBitConvertible bc = converter.create();
                bc.get(data, 0);
                returnValueObjectVector.addElement(bc);
            }
        }

        return returnValueObjectVector;
    }

    /**
     * Finds the id of the first matching record in sorter order and overwrites its Data with
     * data[offset..offset+length). When no id is found, including when the id lookup itself fails
     * and returns null, a new record is added if insertIfNotFound is set; otherwise 0 is returned
     * with nothing written.
     */
    @Override
    protected synchronized int internalSetFirstRecord(int recordStoreId, IRecordFilter filter, IRecordComparator sorter, byte[] data, int offset, int length, boolean insertIfNotFound)
    {
        int returnCode = 0;
        IntWrapper returnCodeWrapper = new IntWrapper(returnCode);
        Vector firstRecordId = getAllRecordIds(recordStoreId, filter, sorter, returnCodeWrapper);
        if (firstRecordId != null && firstRecordId.size() > 0)
        {
            SQLiteDatabase sqlDatabase = null;
            try
            {
                logOpen("internalSetFirstRecord", getName(recordStoreId));
                sqlDatabase = getDatabaseByRecordStore(recordStoreId);
                // Ids come back from getAllRecordIds as Long objects, so the cast must match that
                // type.
                String id = String.valueOf((Long) firstRecordId.elementAt(0));
                ContentValues values = new ContentValues();
                // Only the requested slice is stored, so a larger shared buffer does not leak
                // extra bytes into the row.
                byte[] dataSlice = new byte[length];
                System.arraycopy(data, offset, dataSlice, 0, length);
                values.put("Data", dataSlice);
                sqlDatabase.update(getName(recordStoreId), values, "Id = ?", new String[]{id});
                returnCode = 0; // success
            }
            catch (Exception ex)
            {
                returnCode = getDBErrorCodeFromException(ex);
                logError("internalSetFirstRecord", ex);
            }
            finally
            {
                logClose("internalSetFirstRecord", getName(recordStoreId));
                closeDatabase(sqlDatabase, false);
            }
        }
        else
        {
            if (insertIfNotFound)
            {
                returnCode = internalAddRecord(recordStoreId, data, offset, length);
            }
        }

        return returnCode;
    }

    /**
     * Stores one new row holding a copy of numBytes bytes from data starting at offset.
     * SQLiteDatabase.insert reports failure by returning -1, which becomes -8; exceptions become
     * the code from getDBErrorCodeFromException.
     */
    @Override
    protected synchronized int internalAddRecord(int recordStoreId, byte[] data, int offset, int numBytes)
    {
        int returnCode = 0;
        long id;
        SQLiteDatabase sqlDatabase = null;
        try
        {
            logOpen("internalAddRecord", getName(recordStoreId));
            sqlDatabase = getDatabaseByRecordStore(recordStoreId);
            ContentValues values = new ContentValues();
            byte[] dataSlice = new byte[numBytes];
            System.arraycopy(data, offset, dataSlice, 0, numBytes);
            values.put("Data", dataSlice);
            // "Data" is passed as the null-column hack so an empty ContentValues would still
            // produce a valid INSERT.
            id = sqlDatabase.insert(getName(recordStoreId), "Data", values);
            if (id == -1)
            {
                returnCode = -8;
            }
        }
        catch (Exception ex)
        {
            returnCode = getDBErrorCodeFromException(ex);
            logError("internalAddRecord", ex);
        }
        finally
        {
            logClose("internalAddRecord", getName(recordStoreId));
            closeDatabase(sqlDatabase, false);
        }

        return returnCode;
    }

    /**
     * Serializes each IBitConvertible in records into a reusable buffer and inserts it as its own
     * row, without a surrounding transaction. When progressEventCode is not -1, progress events
     * carrying {index, total} are posted at most once per updateIntervalMs, plus one final event.
     * A null records vector returns 0 without opening the database.
     */
    @Override
    protected synchronized int internalAddBulkRecords(int recordStoreId, Vector records, int progressEventCode, int updateIntervalMs)
    {
        int returnCode = 0;
        SQLiteDatabase sqlDatabase = null;
        try
        {
            if (records != null)
            {
                logOpen("internalAddBulkRecords", getName(recordStoreId));
                sqlDatabase = getDatabaseByRecordStore(recordStoreId);
                String tableName = getName(recordStoreId);
                ContentValues values;
                // Starting the clock two intervals in the past makes the first record trigger an
                // event at once: with updateIntervalMs 500, lastTimeSent is now minus 1000, and
                // 1000 > 500.
                long lastTimeSent = System.currentTimeMillis() - updateIntervalMs*2;
                long curTime;
                byte[] record = new byte[1024]; //persistent object - so as to reduce garbage (may grow if necessary)
                byte[] dataSlice;
                IBitConvertible nextRecord;
                int numberOfBytes;

                int i;
                int count = records.size();
                for (i = 0; i < count; i++)
                {
                    nextRecord = (IBitConvertible)records.elementAt(i);
                    numberOfBytes = nextRecord.getByteSize();
                    if (numberOfBytes > record.length)
                    {
                        // The buffer grows with 1024 bytes of headroom so slightly larger later
                        // records do not force a new array each time; a 1500-byte record replaces
                        // the 1024-byte buffer with one of 2524 bytes.
                        record = new byte[numberOfBytes + 1024];
                    }
                    nextRecord.put(record,0);

                    // copy the data into the dataSlice array
                    values = new ContentValues();
                    dataSlice = new byte[numberOfBytes];
                    System.arraycopy(record,0, dataSlice, 0, numberOfBytes);
                    values.put("Data", dataSlice);
                    sqlDatabase.insert(tableName, "Data", values);

                    //Do not call postEvent every time
                    if (progressEventCode != -1)
                    {
                        curTime = System.currentTimeMillis();
                        if (curTime - lastTimeSent > updateIntervalMs)
                        {
                            lastTimeSent=curTime;
                            // i is the 0-based index of the record just inserted, so a mid-run
                            // event for the third of ten records carries {2, 10}.
                            int[] eventData = {i, count};
                            postEvent(new Event(progressEventCode, eventData));
                        }
                    }
                }

                //Post the final notification
                if (progressEventCode != -1)
                {
                    // After the loop i equals count, so the final event always carries {count,
                    // count}, for example {10, 10}.
                    int[] eventData = {i, count};
                    postEvent(new Event(progressEventCode, eventData));
                }
            }
        }
        catch (Exception ex)
        {
            returnCode = getDBErrorCodeFromException(ex);
            logError("internalAddBulkRecords", ex);
        }
        finally
        {
            logClose("internalAddBulkRecords", getName(recordStoreId));
            closeDatabase(sqlDatabase, false);
        }

        return returnCode;
    }

    /**
     * Deletes every record the filter accepts, in one transaction through deleteMultipleRecords.
     * If the id lookup fails it returns null, and the method returns 0 without deleting anything.
     */
    @Override
    protected int internalDeleteRecords(int recordStoreId, IRecordFilter filter, IRecordComparator sorter)
    {
        int returnCode = 0;
        IntWrapper returnCodeWrapper = new IntWrapper(returnCode);
        Vector recordIds = getAllRecordIds(recordStoreId, filter, sorter, returnCodeWrapper);
        if (recordIds != null && recordIds.size() > 0)
        {
            returnCode = deleteMultipleRecords(recordStoreId, recordIds);
        }

        return returnCode;
    }

    /**
     * Deletes only the record that comes first in sorter order among those the filter accepts;
     * with a null sorter, this is the first row the table cursor returned.
     */
    @Override
    protected int internalDeleteFirstRecord(int recordStoreId, IRecordFilter filter, IRecordComparator sorter)
    {
        int returnCode = 0;
        IntWrapper returnCodeWrapper = new IntWrapper(returnCode);
        Vector recordIds = getAllRecordIds(recordStoreId, filter, sorter, returnCodeWrapper);
        if (recordIds != null && recordIds.size() > 0)
        {
            Vector recordIdToDelete = new Vector();
            recordIdToDelete.addElement(recordIds.elementAt(0));

            returnCode = deleteMultipleRecords(recordStoreId, recordIdToDelete);
        }
        return returnCode;
    }

    /**
     * Keeps the last maxRowCount records in sorter order and deletes the ones before them. For 10
     * records and maxRowCount 7, the first three ids are moved to the delete list and the other
     * seven stay.
     */
    @Override
    protected int internalTruncateRecords(int recordStoreId, int maxRowCount, IRecordComparator sorter)
    {
        int returnCode = 0;
        IntWrapper returnCodeWrapper = new IntWrapper(returnCode);

        Vector recordIds = getAllRecordIds(recordStoreId, null, sorter, returnCodeWrapper);

        if (recordIds != null && recordIds.size() > maxRowCount)
        {
            Vector recordIdToDelete = new Vector();

            while (recordIds.size() > maxRowCount)
            {
                recordIdToDelete.addElement(recordIds.elementAt(0));
                recordIds.remove(0);
            }

            returnCode = deleteMultipleRecords(recordStoreId, recordIdToDelete);
        }
        return returnCode;
    }

    /**
     * Runs one DELETE per id inside a single transaction. closeDatabase is called with
     * usesTransaction set, so the deletes are committed only if every one of them succeeded; one
     * failure rolls them all back. A null id list returns 0 without touching the database.
     */
    protected synchronized int deleteMultipleRecords(int recordStoreId, Vector recordIds)
    {
        int returnCode = 0;

        if (recordIds != null)
        {
            int recordsToDelete = recordIds.size();
            SQLiteDatabase sqlDatabase = null;
            try
            {
                logOpen("deleteMultipleRecords", getName(recordStoreId));
                sqlDatabase = getDatabaseByRecordStore(recordStoreId);
                sqlDatabase.beginTransaction();
                String sqlPart = "DELETE FROM " + getName(recordStoreId) + " WHERE Id = ";
                for (int i = 0; i < recordsToDelete; i++)
                    sqlDatabase.execSQL(sqlPart + (Long)recordIds.elementAt(i));
                sqlDatabase.setTransactionSuccessful();
            }
            catch (Exception ex)
            {
                returnCode = getDBErrorCodeFromException(ex);
                logError("deleteMultipleRecords", ex);
            }
            finally
            {
                logClose("deleteMultipleRecords", getName(recordStoreId));
                closeDatabase(sqlDatabase, true);
            }
        }

        return returnCode;
    }

    /**
     * Counts rows with COUNT(*) rather than loading them. Any failure returns 0, which callers
     * cannot tell apart from an empty table.
     */
    @Override
    protected synchronized int getRecordCount(int recordStoreId)
    {
        int recordCount = 0;
        SQLiteDatabase sqlDatabase = null;
        Cursor recordCursor = null;
        try
        {
            logOpen("getRecordCount", getName(recordStoreId));
            sqlDatabase = getDatabaseByRecordStore(recordStoreId);
            recordCursor = sqlDatabase.rawQuery("SELECT COUNT(*) FROM " + getName(recordStoreId) + ";", null);
            if (recordCursor.moveToNext())
            {
                recordCount = recordCursor.getInt(0);
            }
        }
        catch (Exception ex)
        {
            recordCount = 0;
            logError("getRecordCount", ex);
        }
        finally
        {
            closeCursor(recordCursor);
            logClose("getRecordCount", getName(recordStoreId));
            closeDatabase(sqlDatabase, false);
        }

        return recordCount;
    }

    /**
     * Drops the table for recordStoreId through the helper that owns it, then recreates it with
     * the matching schema: 21 gets the roster layout, 22 and 23 get listing layouts with 11
     * columns, the other ids from 17 to 26 get the generic Data table in the MLS database, and any
     * other id gets a generic table in the main database. Errors are logged and swallowed, so a
     * failed drop or create leaves no trace for the caller.
     */
    @Override
    protected synchronized void safeDeleteRecordStore(int recordStoreId)
    {
        SQLiteDatabase sqlDatabase = null;
        try
        {
            logOpen("safeDeleteRecordStore", getName(recordStoreId));
            String tableName = getName(recordStoreId);
            sqlDatabase = getDatabaseByRecordStore(recordStoreId);

            // This range must match getDatabaseByRecordStore, or the table would be dropped
            // through the wrong helper.
            if (recordStoreId >= 17 && recordStoreId <= 26) {
                mlsDatabase.deleteTable(sqlDatabase, tableName);
            }
            else {
                database.deleteTable(sqlDatabase, tableName);
            }

            switch (recordStoreId)
            {
                case 17:
                case 18:
                case 19:
                case 20:
                case 24:
                case 25:
                case 26:
                {
                    mlsDatabase.createTable(sqlDatabase, tableName);
                    break;
                }
                case 21:
                {
                    mlsDatabase.createRosterTable(sqlDatabase);
                    break;
                }
                case 22:
                {
                    // The listing schema is rebuilt with a fixed 11 columns here, whatever header
                    // count the table had before.
                    mlsDatabase.createListingTable(sqlDatabase, 11);
                    break;
                }
                case 23:
                {
                    mlsDatabase.createPersonalListingTable(sqlDatabase, 11);
                    break;
                }
                default:
                {
                    database.createTable(sqlDatabase, tableName);
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            logError("safeDeleteRecordStore", ex);
        }
        finally
        {
            logClose("safeDeleteRecordStore", getName(recordStoreId));
            closeDatabase(sqlDatabase, false);
        }
    }

    /**
     * Every exception maps to -1, so callers cannot tell one database error from another.
     */
    @Override
    protected int getDBErrorCodeFromException(Exception ex)
    {
        return -1;
    }

    /**
     * Lists the tables of the main database only, by reading sqlite_master, and leaves out
     * android_metadata. Tables in the MLS database never appear in this list. Returns null on
     * failure.
     */
    @Override
    public synchronized Vector getAllRecordStoreNames()
    {
        SQLiteDatabase sqlLiteDb = null;
        Vector returnVector = null;
        Cursor tableCursor = null;

        try {
            logOpen("getAllRecordStoreNames", "");
            sqlLiteDb = database.getReadableDatabase();
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT name FROM sqlite_master WHERE type = 'table'");
            returnVector = new Vector();
            tableCursor = sqlLiteDb.rawQuery(sql.toString(), null);

            while (tableCursor.moveToNext())
            {
                String tableName = tableCursor.getString(0);
                if (tableName != null && tableName.length() > 0)
                {
                    if (!"android_metadata".equalsIgnoreCase(tableName))
                    {
                        returnVector.addElement(tableName);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            returnVector = null;
            logError("getAllRecordStoreNames", ex);
        }
        finally
        {
            closeCursor(tableCursor);
            logClose("getAllRecordStoreNames", "");
            closeDatabase(sqlLiteDb, false);
        }

        return returnVector;
    }

    /**
     * Returns the Id values of the filtered rows in sorter order. allData holds the matching blobs
     * in the same order so insertRecordObject can compare a new record against those already
     * placed; only the id vector is returned. On failure the wrapper gets the error code and null
     * is returned.
     */
    protected synchronized Vector getAllRecordIds(int recordStoreId, IRecordFilter filter, IRecordComparator sorter, IntWrapper errorCodeWrapper)
    {
        int errorCode = 0;
        Vector allData = new Vector();
        Vector returnVector = new Vector();
        SQLiteDatabase sqlLiteDb = null;
        Cursor cursor = null;

        try
        {
            logOpen("getAllRecordIds", getName(recordStoreId));
            sqlLiteDb = getDatabaseByRecordStore(recordStoreId);

            // The data is needed alongside the ids for filtering and sorting
            cursor = sqlLiteDb.query(getName(recordStoreId), new String[]{"Id", "Data"}, null, null, null, null, null);

            while (cursor.moveToNext())
            {
                // getLong returns a primitive that is boxed into a Long, the type
                // deleteMultipleRecords and internalSetFirstRecord cast the elements back to.
                Long recordId = cursor.getLong(0);
                byte[] data = cursor.getBlob(1);

                boolean recordPassesFilter = true;
                if (filter != null)
                {
                   recordPassesFilter = filter.matches(data);
                }
                if (recordPassesFilter)
                {
                    insertRecordObject(allData, returnVector, data, recordId, sorter, 0);
                }
            }
        }
        catch (Exception ex)
        {
            errorCode = getDBErrorCodeFromException(ex);
            returnVector = null;
            logError("getAllRecordIds", ex);
        }
        finally
        {
            closeCursor(cursor);
            logClose("getAllRecordIds", getName(recordStoreId));
            closeDatabase(sqlLiteDb, false);
        }

        if (errorCodeWrapper != null)
        {
            errorCodeWrapper.data = errorCode;
        }

        return returnVector;
    }

    /**
     * Keeps allData and allIds in parallel order by putting record and id at the same index. The
     * scan starts at beginIndex and stops at the first existing record that record compares -1 or
     * 0 against, so a new record goes ahead of its equals. Example: with [a, c], if compare(b, a)
     * is 1 and compare(b, c) is -1, b is placed at index 1 and 1 is returned. Comparators must
     * return exactly -1 for "before", since other negative values do not trigger the insert.
     */
    protected int insertRecordObject(Vector allData, Vector allIds, byte[] record, Object id, IRecordComparator sorter, int beginIndex)
    {
        if (sorter != null)
        {
            int len = allData.size();
            int sorterResult;
            for (int i = beginIndex; i < len; i++)
            {
                byte[] tidbit = (byte[]) allData.elementAt(i);
                sorterResult = sorter.compare(record, tidbit);
                if (sorterResult == -1 || sorterResult == 0)
                {
                    allData.insertElementAt(record, i);
                    allIds.insertElementAt(id, i);
                    return i;
                }
            }
        }
        // no sorter, or the record sorts after every existing one: append it at the end
        allData.addElement(record);
        allIds.addElement(id);
        return allData.size() - 1; //because the index is 0-based
    }

    /**
     * Closes a cursor if there is one and logs rather than throws any failure, so it can run in
     * finally blocks even when the query never ran.
     */
    public static final void closeCursor(Cursor cursor)
    {
        if (cursor != null)
        {
            try
            {
                cursor.close();
            }
            catch (Exception ex)
            {
                logError("closeCursor", ex);
            }
        }
    }

    /**
     * With usesTransaction set, ends the open transaction first, which commits it only if
     * setTransactionSuccessful was called and rolls it back otherwise. The handle is then closed
     * in every case. A null db is ignored, so callers can pass a handle that was never opened.
     */
    protected static final void closeDatabase(SQLiteDatabase db, boolean usesTransaction)
    {
        if (db != null)
        {
            try
            {
                if (usesTransaction)
                {
                    try
                    {
                        db.endTransaction();
                    }
                    catch (Exception ex)
                    {
                        // A failure to end the transaction must not keep the db from being closed
                        Log.e(TAG, "closeDatabase.endTransaction", ex);
                    }
                }
                db.close();
            }
            catch (Exception ex)
            {
                logError("closeDatabase", ex);
            }
        }
    }

    protected static final void logOpen(String method, String dbName)
    {
    }

    protected static final void logClose(String method, String dbName)
    {
    }

    protected static final void logError(String method, Throwable ex)
    {
    }

    @Override
    protected void logDatabaseAction(int recordStoreId, int action, int exitCode, long startTime)
    {
        try
        {
            if ((databaseLogLevel != 0)
                    && ((databaseLogLevel != 2) || (exitCode < 0))
                    && (recordStoreId != 0))
            {
                DatabaseAccessSummary entry = new DatabaseAccessSummary();
                entry.startTime = startTime;
                entry.endTime = System.currentTimeMillis();
                entry.databaseId = recordStoreId;
                entry.databaseAction = action;
                entry.exitCode = exitCode;
            }
        }
        catch (Exception ex)
        {
            logError("logDatabaseAction", ex);
        }
    }

    /**
     * Pro info sources are offered only when the MLS database has external storage.
     */
    @Override
    public boolean includeProInfoSources()
    {
        return mlsDatabase.externalStorageAvailable();
    }

    @Override
    public boolean includeSafeMLSInfoSources()
    {
        return false;
    }

    @Override
    protected UploadVersionsISP getUploadVersionsInfoSourceProvider()
    {
        return new AndroidUploadVersionsISP(this);
    }
    
    /**
     * Recreates the empty roster table and sets the stored roster count to 0 so doesRosterDbExist
     * turns false.
     */
    @Override
	public int deleteAllRoster()
	{
		this.safeDeleteRecordStore(21);
		AndroidDeviceTools.setSharedPrefInt(ROSTER_COUNT_PREF, 0, database.context);
		return 0;
	}

	/**
	 * Existence is judged by the stored count preference, not by querying the table, so the answer
	 * depends on that count having been kept in step with the writes.
	 */
	@Override
	public boolean doesRosterDbExist() 
	{
		return getRosterCount() > 0;
	}

	@Override
	public int getRosterCount()
	{
		return AndroidDeviceTools.getSharedPrefInt(ROSTER_COUNT_PREF, database.context);
	}

	@Override
	public int writeRosterAdds(String serializedData, int eventBase, int progressInterval, int currentTotal)
	{
		return writeRawRoster(serializedData, true, eventBase, progressInterval, currentTotal);
	}

	@Override
	public int writeRosterDeletes(String serializedData, int eventBase, int progressInterval, int currentTotal)
	{
		return writeRawRoster(serializedData, false, eventBase, progressInterval, currentTotal);
	}

	/**
	 * Empties the roster first and then writes all records as additions. The write's return code
	 * is not used; the method hands back currentTotal unchanged.
	 */
	@Override
	public int writeFullRoster(String serializedData, int eventBase, int progressInterval, int currentTotal)
	{
		deleteAllRoster();
		writeRawRoster(serializedData, true, eventBase, progressInterval, currentTotal);
		return currentTotal;
	}

    /**
     * Parses records separated by '|' and fields separated by '^', and keeps only records with
     * exactly six fields; each one is inserted or, when isAddition is false, deleted by its
     * HashId. All statements run in one transaction. An exception rolls the whole batch back
     * through closeDatabase and returns before the count preference is touched. On success, the
     * count is raised or lowered by the number of records processed.
     */
    public int writeRawRoster(String serializedData, boolean isAddition, int eventBase, int progressInterval, int currentTotal)
	{
		int returnCode = 0;
		SQLiteDatabase db = null;
		int recordsProcessed = 0;
		String tableName = getName(21);
		
		try
		{
			if(serializedData != null)
			{
				logOpen("writeRawRoster", tableName);
				db = getDatabaseByRecordStore(21);
				
				String SQL;
				if(isAddition)
				{
					SQL = "INSERT INTO " + tableName + " (FirstName, LastName, UserPhone, KeySerial, OfficeName, OfficePhone, Email, SearchText, HashId) VALUES (?,?,?,?,?,?,?,?,?)";
				}
				else
				{
					// MATCH on HashId means the roster table is searched as a full-text table; the
					// hash is the whole search term.
					SQL = "DELETE FROM " + tableName + " WHERE HashId MATCH ?";
				}
				
				SQLiteStatement insertRoster = db.compileStatement(SQL);
				// The -1 limit keeps trailing empty pieces, so a trailing '|' yields an empty
				// record, which splits into one field and is skipped by the six-field check.
				String[] rawRoster = serializedData.split("\\|", -1);
				MessageDigest md = MessageDigest.getInstance("MD5");
				
				db.beginTransaction();
				for(int i = 0; i < rawRoster.length;i++)
				{
					String[] rosterData = rawRoster[i].split("\\^",-1);
					
					//Check the length of the data and verify the record
					if(rosterData.length == 6)
					{
						// A first field starting with a character below space loses its first two
						// characters, provided it is longer than two; this runs before the hash,
						// so adds and deletes hash the same text.
						rosterData[0] = ((rosterData[0].length() > 2) && (rosterData[0].charAt(0) < ' ')) ? rosterData[0].substring(2) : rosterData[0];
						
						int nameCommaPos = rosterData[0].indexOf(",");
						// The hash covers fields 0 to 3 (name, user phone, key serial, office
						// name) joined with no separator. A delete batch finds a row only if it
						// sends the same four values as the add did.
						byte[] plainText = (rosterData[0] + rosterData[1] + rosterData[2] + rosterData[3]).getBytes();
						byte[] hash = md.digest(plainText);
		            	String hashText = BitConverter.getHexString(hash, 0, hash.length);
		            	
		            	if(isAddition)
		            	{
				            // The name field is "Last,First". For "Smith,Anna" the comma is at 5,
				            // so FirstName is "Anna" and LastName is "Smith". Without a comma the
				            // position is -1, so FirstName gets the whole field and LastName is
				            // empty.
				            insertRoster.bindString(1, rosterData[0].substring(nameCommaPos+1));  //FirstName
				            insertRoster.bindString(2, rosterData[0].substring(0,(nameCommaPos == -1) ? 0 : nameCommaPos)); //LastName
				            insertRoster.bindString(3, rosterData[1]); //UserPhone
				            insertRoster.bindString(4, rosterData[2]); //KeySerial
				            insertRoster.bindString(5, rosterData[3]); //OfficeName
				            insertRoster.bindString(6, rosterData[4]); //OfficePhone
				            insertRoster.bindString(7, rosterData[5]); //Email
				            // SearchText joins the raw "Last,First" name and the office name so
				            // the prefix searches in getRosterCursor and getRosterByExactAgentId
				            // can hit either one.
				            insertRoster.bindString(8, rosterData[0] + "," + rosterData[3]); //SearchText
				            insertRoster.bindString(9, hashText); //HashId
		            		insertRoster.executeInsert();
		            	}
		            	else
		            	{
		            		insertRoster.bindString(1, hashText);
		            		insertRoster.execute();
		            	}
		            	
			            // Deletes are counted even when no row had that HashId, so the count
			            // preference falls by the records sent, not by the rows removed.
			            recordsProcessed++;
			            insertRoster.clearBindings();
					}
				}
				db.setTransactionSuccessful();
			}
		}
		catch(Exception ex)
		{
			AppLog.logError(getClass(), "writeRawRoster", ex);
			returnCode = getDBErrorCodeFromException(ex);
			// a failed write leaves the stored roster count unchanged
			return returnCode;
		}
		finally
		{
			logClose("writeRawRoster", tableName);
			closeDatabase(db, true);
		}
		
		//update the roster count pref
		int rosterCount = AndroidDeviceTools.getSharedPrefInt(ROSTER_COUNT_PREF, getContext());
		AndroidDeviceTools.setSharedPrefInt(ROSTER_COUNT_PREF, isAddition ? (rosterCount + recordsProcessed) : (rosterCount - recordsProcessed), getContext());
		return returnCode;
	}
	
	/**
	 * Inserts every Roster in the vector inside one transaction. The first insert that returns -1
	 * makes the method return -8 before setTransactionSuccessful, so closeDatabase rolls back
	 * every row added so far. The roster count preference is not changed here.
	 */
	@Override
	public int addBulkRoster(Vector roster) 
	{
		int returnCode = 0;
		SQLiteDatabase db = null;
		String tableName = getName(21);
		
		try
		{
			logOpen("addFullRoster", tableName);
			db = getDatabaseByRecordStore(21);
			
			db.beginTransaction();
			String SQL = "INSERT INTO " + tableName + " (KeySerial, FirstName, LastName, OfficeName, UserPhone, OfficePhone, Email, SearchText, HashId) VALUES (?,?,?,?,?,?,?,?,?)";
			SQLiteStatement insertRoster = db.compileStatement(SQL);
			MessageDigest md = MessageDigest.getInstance("MD5");
			
			for(int i=0; i<roster.size(); i++)
			{
				Roster r = (Roster)roster.get(i);
				// The hash is taken over userName, phone, key serial and office name in that
				// order, on the space-separated name as stored in the Roster object.
				byte[] plainText = (r.userName + r.phone + r.cserno + r.officeName).getBytes();
				byte[] hash = md.digest(plainText);
            	String hashText = BitConverter.getHexString(hash, 0, hash.length);
			
	            insertRoster.bindString(1, r.cserno); //KeySerial
	            // The name is split at the first space, and FirstName keeps that space. "Anna
	            // Smith" gives "Anna " and "Smith"; a name with no space gives an empty FirstName
	            // and the whole name as LastName.
	            insertRoster.bindString(2, r.userName.substring(0,r.userName.indexOf(" ")+1)); //FirstName
	            insertRoster.bindString(3, r.userName.substring(r.userName.indexOf(" ")+1)); //LastName
	            insertRoster.bindString(4, r.officeName); //OfficeName
	            insertRoster.bindString(5, r.phone); //UserPhone
	            insertRoster.bindString(6, r.officePhone); //OfficePhone
	            insertRoster.bindString(7, r.email); //Email
	            insertRoster.bindString(8, r.userName + "," + r.officeName); //SearchText
	            insertRoster.bindString(9, hashText); //HashId
	            
	            if(insertRoster.executeInsert() == -1)
	            {
	            	// the transaction is not committed
	            	returnCode = -8;
	            	return returnCode;
	            }
			}
			db.setTransactionSuccessful();
		}
		catch(Exception ex)
		{
			returnCode = getDBErrorCodeFromException(ex);
			logError("addRoster",ex);
		}
		finally
		{
			logClose("addRoster", tableName);
			closeDatabase(db, true);
		}
		return returnCode;
	}
	
	/**
	 * Inserts a single Roster with the same name split and hash as addBulkRoster, but without a
	 * transaction and without updating the roster count preference. A -1 insert result becomes -8.
	 */
	@Override
	public int addRoster(Roster r) 
	{
		int returnCode = 0;
		SQLiteDatabase db = null;
		String tableName = getName(21);
		
		try
		{
			logOpen("addRoster", tableName);
			db = getDatabaseByRecordStore(21);

			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] plainText = (r.userName + r.phone + r.cserno + r.officeName).getBytes();
			byte[] hash = md.digest(plainText);
        	String hashText = BitConverter.getHexString(hash, 0, hash.length);
			
			ContentValues values = new ContentValues();
			values.put("KeySerial", r.cserno);
			values.put("FirstName", r.userName.substring(0,r.userName.indexOf(" ")+1));
			values.put("LastName", r.userName.substring(r.userName.indexOf(" ")+1));
			values.put("OfficeName", r.officeName);
			values.put("UserPhone", r.phone);
			values.put("OfficePhone", r.officePhone);
			values.put("Email", r.email);
			values.put("SearchText", r.userName+ "," + r.officeName);
			values.put("HashId", hashText);
			
			if (db.insert(tableName, "NullColumnHack", values) == -1)
			{
				returnCode = -8;
			}
		}
		catch(Exception ex)
		{
			returnCode = getDBErrorCodeFromException(ex);
			logError("addRoster",ex);
		}
		finally
		{
			logClose("addRoster", tableName);
			closeDatabase(db, false);
		}
		return returnCode;
	}

	/**
	 * Loads the roster row with the given SQLite rowid into agent, rebuilding userName as
	 * FirstName, a space and LastName. Returns 0 on a hit, -7 when no row has that rowid, and the
	 * mapped error code on an exception; agent is left untouched unless a row is found.
	 */
	@Override
	public int getRosterAtIndex(Roster agent, int rowid)
	{
		String[] allRosterColumns = new String[]{"rowid", "KeySerial", "FirstName", "LastName", "OfficeName", "UserPhone", "OfficePhone", "Email"};
		SQLiteDatabase db = null;
		Cursor c = null;
		try
		{
			logOpen("getRosterRecord", getName(21));
			db = getDatabaseByRecordStore(21);
			c = db.query(getName(21), allRosterColumns, "rowid = ?", new String[]{String.valueOf(rowid)}, null, null, null);
			
			if(c.moveToNext())
			{
				agent.cserno = c.getString(c.getColumnIndex("KeySerial"));
				agent.userName = c.getString(c.getColumnIndex("FirstName")) + " " + c.getString(c.getColumnIndex("LastName"));
				agent.officeName = c.getString(c.getColumnIndex("OfficeName"));
				agent.phone = c.getString(c.getColumnIndex("UserPhone"));
				agent.officePhone = c.getString(c.getColumnIndex("OfficePhone"));
				agent.email = c.getString(c.getColumnIndex("Email"));
			}
			else
			{
				return -7;
			}
				
			return 0;
		}
		catch (Exception ex) {
			logError("getRosterAtIndex", ex);
			return getDBErrorCodeFromException(ex);
		}
		finally {
			logClose("getRosterAtIndex", "Roster");
			closeCursor(c);
			closeDatabase(db, false);
		}
	}

	/**
	 * Runs a full-text prefix search of SearchText for rosterId followed by '*'. Exactly one hit
	 * loads that row into agent through getRosterAtIndex, whose own result is not checked; no hit
	 * returns -7, and several hits return -2 without filling agent. Because this is a prefix
	 * search, "Smi" matches every SearchText token that starts with "Smi".
	 */
	@Override
	public int getRosterByExactAgentId(Roster agent, String rosterId) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try {
			logOpen("getRosterByExactAgentId", getName(21));
			db = getDatabaseByRecordStore(21);
			
			// The table name "Roster" is written into the SQL here instead of coming from
			// getName(21), so the two must stay the same.
			cursor = db.rawQuery("SELECT rowid FROM Roster WHERE SearchText MATCH ?", new String[]{rosterId + "*"});
			
			int numberOfRoster = cursor.getCount();
			if(numberOfRoster == 1) {
				cursor.moveToFirst();
				getRosterAtIndex(agent, cursor.getInt(0));
			}
			else if(numberOfRoster <= 0) {
				return -7;
			}
			else if(numberOfRoster > 1)
				return -2;
		}
		catch (Exception ex) {
			logError("getRosterAtIndex", ex);
			return getDBErrorCodeFromException(ex);
		}
		finally {
			logClose("getRosterAtIndex", "Roster");
			closeCursor(cursor);
			closeDatabase(db, false);
		}
		return 0;
	}
	
	/**
	 * areaCursor, cursor and listingCursor all read from the single cursorDB handle. Each cursor
	 * method closes that handle before opening a new one, so only the cursor from the latest call
	 * can be used. The roster and listing cursors also share the cursor field.
	 */
	private Cursor areaCursor;
	private Cursor cursor;
    private SQLiteDatabase cursorDB;
	private Cursor listingCursor;

	/**
	 * Copies the roster rows that match into a per-call temporary table with an _id primary key,
	 * then returns a cursor over it sorted by LastName, FirstName and OfficeName and limited to
	 * maxNumberOfResults. The handle stays open for the cursor until endRosterListingCursor or the
	 * next cursor call. When an exception occurs, the error is logged and the cursor field's
	 * previous value is returned.
	 */
	public Cursor getRosterCursor(String searchCriteria, int maxNumberOfResults, int minimalSearchCharacters)
	{
		try {
			// close the database of any previous cursor
			closeDatabase(cursorDB, false);

			logOpen("getAllRoster", getName(21));
			cursorDB = getDatabaseByRecordStore(21);
			// The first call uses agentsTempTable0, the next agentsTempTable1, and so on; the
			// counter is never reset.
			String tempTableName = "agentsTempTable" + String.valueOf(concurrentQueries);
			concurrentQueries++;
			cursorDB.execSQL("DROP TABLE IF EXISTS " + tempTableName);
			cursorDB.execSQL("CREATE TEMP TABLE " + tempTableName + " (_id Integer PRIMARY KEY, FirstName TEXT, LastName TEXT, OfficeName Text, UserPhone TEXT, Email TEXT)");
			// A search shorter than minimalSearchCharacters copies just one arbitrary row (LIMIT
			// 1) instead of running a full-text match.
			if (searchCriteria.length() < minimalSearchCharacters)
			{
				cursorDB.execSQL("INSERT INTO " + tempTableName + " SELECT rowid, FirstName, LastName, OfficeName, UserPhone, Email FROM Roster LIMIT 1");
			}
			else
			{
				cursorDB.execSQL("INSERT INTO " + tempTableName + " SELECT rowid, FirstName, LastName, OfficeName, UserPhone, Email FROM Roster WHERE SearchText MATCH ?", new Object[]{searchCriteria + "*"});
			}
			// _id is selected twice, so the result has seven columns and the row id is in both the
			// first and the last.
			cursor = cursorDB.rawQuery("SELECT _id, FirstName, LastName, OfficeName, UserPhone, Email, _id FROM " + tempTableName + " ORDER By LastName, FirstName, OfficeName LIMIT " + String.valueOf(maxNumberOfResults), null);
		} catch (Exception ex) {
			logError("getRosterCursor", ex);
		}
		return cursor;
	}

	/**
	 * Closes whatever cursor the cursor field holds, from either getRosterCursor or
	 * getListingCursor, together with the shared cursorDB handle.
	 */
	public void endRosterListingCursor()
	{
		closeCursor(cursor);
		closeDatabase(cursorDB, false);
	}

	@Override
	public void buildRosterRecordIndex()
	{
	}
	
	/**
	 * Uses 11 columns for the recreated listing table.
	 */
	@Override
	public int deleteAllListings()
	{
		return deleteAllListings(11);
	}

	/**
	 * Drops the listing table, zeroes the listing count preference, and recreates the table with
	 * totalHeaders data columns. Failures are logged, and the method returns 0 in all cases.
	 */
	@Override
	public int deleteAllListings(int totalHeaders)
	{
		SQLiteDatabase sqlDatabase = null;
		try
		{
			logOpen("deleteAllListings", getName(22));
			sqlDatabase = getDatabaseByRecordStore(22);

			String tableName = getName(22);
			mlsDatabase.deleteTable(sqlDatabase, tableName);
			AndroidDeviceTools.setSharedPrefInt(LISTING_COUNT_PREF, 0, database.context);
			mlsDatabase.createListingTable(sqlDatabase, totalHeaders);
		}
		catch (Exception ex)
		{
			logError("deleteAllListings", ex);
		}
		finally
		{
			logClose("deleteAllListings", getName(22));
			closeDatabase(sqlDatabase, false);
		}

		return 0;
	}

	@Override
	public boolean doesListingDbExist() 
	{
		return getListingCount() > 0;
	}

	@Override
	public int getListingCount()
	{
		return AndroidDeviceTools.getSharedPrefInt(LISTING_COUNT_PREF, database.context);
	}

	@Override
	public int writeListingAdds(String serializedData, int eventBase, int fieldHeaderZipIndex, int totalColumns)
	{
		return writeRawListings(serializedData, true, eventBase, fieldHeaderZipIndex, totalColumns);
	}

	@Override
	public int writeListingDeletes(String serializedData, int eventBase, int fieldHeaderZipIndex, int totalColumns)
	{
		return writeRawListings(serializedData, false, eventBase, fieldHeaderZipIndex, totalColumns);
	}

	/**
	 * Same flow as writeRawRoster, but each record must have exactly totalColumns fields.
	 * Additions fill Column0 to Column(totalColumns-1), then SearchText and HashId; deletions
	 * remove rows by HashId. fieldHeaderZipIndex chooses the third field used in SearchText, and
	 * the listing count preference is adjusted only after a successful commit.
	 */
	public int writeRawListings(String serializedData, boolean isAddition, int eventBase, int fieldHeaderZipIndex, int totalColumns)
	{
		int returnCode = 0;
		SQLiteDatabase db = null;
		int recordsProcessed = 0;
		String tableName = getName(22);
		
		try
		{
			if(serializedData != null)
			{
				logOpen("writeRawListings", tableName);
				db = getDatabaseByRecordStore(22);
				
				String SQL;
				if(isAddition)
				{
					String columnNames = "";
					String paramMarkers = "";
					
					// With totalColumns 3 the statement becomes INSERT INTO <table> (Column0,
					// Column1, Column2, SearchText, HashId) VALUES (?,?,?,?,?).
					for(int i = 0; i < totalColumns;i++)
					{
						columnNames += "Column" + String.valueOf(i) + ", ";
						paramMarkers += "?,";
					}
					
					SQL = "INSERT INTO " + tableName + " (" + columnNames + "SearchText, HashId) VALUES (" + paramMarkers + "?,?)";
				}
				else
				{
					SQL = "DELETE FROM " + tableName + " WHERE HashId MATCH ?";
				}
				
				SQLiteStatement insertListing = db.compileStatement(SQL);
				String[] rawHsheet = serializedData.split("\\|", -1);
				MessageDigest md = MessageDigest.getInstance("MD5");
				
				db.beginTransaction();
				for(int i = 0; i < rawHsheet.length;i++)
				{
					String[] listingData = rawHsheet[i].split("\\^",-1);
					
					//Check the length of the data and verify the record
					if(listingData.length == totalColumns)
					{
						//Strip a leading control prefix from the first field
				        listingData[0] = (listingData[0].charAt(0) < ' ') ? listingData[0].substring(2) : listingData[0];
				        
						// The key is the MD5 of fields 2 and 4 joined with no separator.
						// writeFullHotsheets must rebuild this same hash to find the listing row.
						byte[] plainText = (listingData[2] + listingData[4]).getBytes();
						byte[] hash = md.digest(plainText);
		            	String hashText = BitConverter.getHexString(hash, 0, hash.length);
						
		            	if(isAddition)
		            	{
				            for(int a=1; a<=totalColumns;a++)
				            {
				            	// SQLite bind indexes start at 1, so field a-1 goes to parameter
				            	// a.
				            	insertListing.bindString(a, listingData[a-1]);
				            }
				            // SearchText joins fields 2 and 10 and the zip field with commas, so
				            // totalColumns must be at least 11 and fieldHeaderZipIndex must be a
				            // valid field index; otherwise the batch throws and is rolled back.
				            insertListing.bindString(totalColumns+1, listingData[2]+","+listingData[10]+","+listingData[fieldHeaderZipIndex]);
				            insertListing.bindString(totalColumns+2,hashText);
				            insertListing.executeInsert();
		            	}
		            	else
		            	{
		            		insertListing.bindString(1, hashText);
		            		insertListing.execute();
		            	}
		            	
			            recordsProcessed++;
			            insertListing.clearBindings();
					}
				}
				db.setTransactionSuccessful();
			}
		}
		catch(Exception ex)
		{
			AppLog.logError(getClass(), "writeRawListing", ex);
			returnCode = getDBErrorCodeFromException(ex);
			// a failed write leaves the stored listing count unchanged
			return returnCode;
		}
		finally
		{
			logClose("writeRawListing", tableName);
			closeDatabase(db, true);
		}
		
		//update the listing count pref
		int listingCount = AndroidDeviceTools.getSharedPrefInt(LISTING_COUNT_PREF, getContext());
		AndroidDeviceTools.setSharedPrefInt(LISTING_COUNT_PREF, isAddition ? (listingCount + recordsProcessed) : (listingCount - recordsProcessed), getContext());
		return returnCode;
	}

	/**
	 * Inserts one listing from its raw strings into Column0 to Column11 (twelve values), so
	 * getRawData must return at least twelve entries. SearchText is fields 2 and 10; no HashId is
	 * stored, so delete and hotsheet batches that look rows up by HashId do not reach this row.
	 * The listing count preference is not updated.
	 */
	@Override
	public int addListing(Listing listing)
	{
		int returnCode = 0;
		SQLiteDatabase db = null;
		String tableName = getName(22);
		
		try
		{
			logOpen("addListing", tableName);
			db = getDatabaseByRecordStore(22);
			
			ContentValues values = new ContentValues();
			String[] rawData = listing.getRawData();
			
			for(int i = 0; i <= 11; i++)
			{
				values.put("Column" + String.valueOf(i), rawData[i]);
			}
			values.put("SearchText", rawData[2]+","+rawData[10]);
			if (db.insert(tableName, "NullColumnHack", values) == -1)
			{
				returnCode = -8;
			}
		}
		catch(Exception ex)
		{
			returnCode = getDBErrorCodeFromException(ex);
			logError("addListing",ex);
		}
		finally
		{
			logClose("addListing", tableName);
			closeDatabase(db, false);
		}

		return returnCode;
	}

	/**
	 * Reads one row by rowid from the personal listing table or the main listing table, joins
	 * every column value followed by a '\0' terminator into one string, and gives its bytes to the
	 * Listing fill method. The column count comes from the current field headers. Returns -7 when
	 * the row is missing or the column count differs, and 0 otherwise, including after a logged
	 * exception.
	 */
	public int getListingAtIndex(boolean inPersonalStore, Listing listing, int rowid)
	{
		SQLiteDatabase db = null;
		Cursor c = null;
		try
		{
			FieldHeader[] headers = getAllFieldHeaders();

			if (inPersonalStore)
			{
				String[] personalColumns = new String[headers.length];
				for (int i = 0; i < personalColumns.length; i++)
				{
					personalColumns[i] = "Column" + String.valueOf(i);
				}
				
				logOpen("getListingRecord", getName(23));
				db = getDatabaseByRecordStore(23);
				c = db.query(getName(23), personalColumns, "rowid = ?", new String[] {String.valueOf(rowid)}, null, null, null);
				
				if (c.moveToNext() && c.getColumnCount() == personalColumns.length)
				{
					String rawListingData = "";
				
					for(int i = 0; i < personalColumns.length; i++)
					{
						// String concatenation turns a NULL column into the text "null", which
						// then becomes one of the terminated fields.
						rawListingData += c.getString(i) + '\0';
					}
				
					byte[] rawByteData = rawListingData.getBytes();
					listing.fillStrings(rawByteData);
				}
				else
				{
					return -7;
				}
			}
			else
			{	
				// The loop names Column0 through Column(headers.length), and the next line
				// overwrites that last name, so the query reads Column0 to
				// Column(headers.length-1) plus HSHEETDate.
				String[] allColumns = new String[headers.length + 1];
				for(int i = 0; i < allColumns.length; i++)
				{
					allColumns[i] = "Column" + String.valueOf(i);
				}
				allColumns[headers.length] = "HSHEETDate";
		
				logOpen("getListingRecord", getName(22));
				db = getDatabaseByRecordStore(22);
				c = db.query(getName(22), allColumns, "rowid = ?", new String[] {String.valueOf(rowid)}, null, null, null);
				
				if (c.moveToNext() && c.getColumnCount() == allColumns.length)
				{
					String rawListingData = "";
				
					for(int i = 0; i < allColumns.length; i++)
					{
						rawListingData += c.getString(i) + '\0';
					}
				
					byte[] rawByteData = rawListingData.getBytes();
					listing.fillStringsWithHotsheetDate(rawByteData);
				}	
				else
				{
					return -7;
				}
			}
		}
		catch (Exception ex)
		{
			logError("getListingAtIndex", ex);
		}
		finally
		{
			logClose("getListingAtIndex", "Listing");
			closeCursor(c);
			closeDatabase(db, false);
		}

		return 0;
	}

	/**
	 * Builds listingTempTable with _id, HSHEET from Column0, Addr from Column10, LPrice from
	 * Column4, Stat from Column3 and Area from Column1, and returns a cursor over it sorted by
	 * LPrice. The first mode that applies is used: a non-null quickSearch, then hotsheetSearch,
	 * personalListing and moduleSearch. If none applies, the table stays empty. Any exception
	 * returns null.
	 */
	public Cursor getListingCursor(String quickSearch, int maxResults, boolean hotsheetSearch, boolean personalListing, boolean moduleSearch, MarketArea marketArea, SearchCriteria[] searchCriteria) 
	{
		try {
			// close the database of any previous cursor
			closeDatabase(cursorDB, false);

			logOpen("getListingCursor", getName(22));
			cursorDB = getDatabaseByRecordStore(22);
			cursorDB.execSQL("DROP TABLE IF EXISTS listingTempTable");
			cursorDB.execSQL("CREATE TEMP TABLE listingTempTable (_id Integer PRIMARY KEY, HSHEET TEXT, Addr TEXT, LPrice Integer, Stat TEXT, Area TEXT)");
			if (quickSearch != null) {
				// An empty quick search copies one arbitrary row (LIMIT 1); otherwise SearchText
				// is matched as a full-text prefix.
				if (quickSearch.length() <= 0) {
					cursorDB.execSQL("INSERT INTO listingTempTable SELECT rowid, Column0, Column10, Column4, Column3, Column1 FROM Listing LIMIT 1");
				} else {
					cursorDB.execSQL("INSERT INTO listingTempTable SELECT rowid, Column0, Column10, Column4, Column3, Column1 FROM Listing WHERE SearchText MATCH ?", new Object[]{quickSearch + "*"});
				}
			} else {
				if (hotsheetSearch) {
					// Hotsheet mode keeps only listings whose Column0 matches this fixed full-text
					// query.
					cursorDB.execSQL("INSERT INTO listingTempTable SELECT rowid, Column0, Column10, Column4, Column3, Column1 FROM Listing WHERE Column0 MATCH 'A OR S OR P' ");
				} else if (personalListing) {
					cursorDB.execSQL("INSERT INTO listingTempTable SELECT rowid, Column0, Column10, Column4, Column3, Column1 FROM PersonalListing ");
				} else if (moduleSearch) {
					// Module search narrows step by step between two temp tables. The first
					// criterion applied reads Listing with MATCH and writes fullListingTempTable1.
					// Each later criterion reads the table that holds the current results and
					// writes the other one, emptied first, with = or LIKE. After each criterion
					// that writes rows, the holder flag is flipped. If no criterion is applied,
					// the flag stays false and the empty fullListingTempTable2 is read, so no
					// results are returned.
					boolean listingTable1HoldingData = false; //true: the current results are in fullListingTempTable1
	            	boolean lookInListingTable = true;
	            	
	            	String columnNamesTemp = "";
	            	String columnTypesTemp = "";
	            	
	            	FieldHeader[] fieldHeaders = getAllFieldHeaders();
	            	CoreTools.verifyAndCleanSearchCriteria(fieldHeaders, searchCriteria);
		            
	            	for(int a=0; a < fieldHeaders.length;a++)
	            	{
	            		if (searchCriteria[a] == null) {
							continue;
						}
	            		
	            		//Columns 0, 10, 5, 4, 3 and 1 are added at the end of the select statement later
	            		if(a == 0 || a == 10 || a == 5 || a == 4 || a==3 || a==1) {
	            			continue;
	            		}
	            		
	            		columnNamesTemp += "Column"+ String.valueOf(a)+ ", ";
	            		columnTypesTemp += "Column" + String.valueOf(a) + " TEXT, ";
	            	}
	            	columnNamesTemp += "Column0, Column10, Column5, Column4, Column3, Column1";
		            columnTypesTemp += "Column0 TEXT, Column10 TEXT, Column5 TEXT, Column4 TEXT, Column3 TEXT, Column1 TEXT";
		            
		            cursorDB.execSQL("DROP TABLE IF EXISTS fullListingTempTable1");
		            cursorDB.execSQL("DROP TABLE IF EXISTS fullListingTempTable2");
		            cursorDB.execSQL("CREATE TEMP TABLE fullListingTempTable1 (_id Integer PRIMARY KEY, " + columnTypesTemp + ")");
			        cursorDB.execSQL("CREATE TEMP TABLE fullListingTempTable2 (_id Integer PRIMARY KEY, " + columnTypesTemp + ")");
	            	
				    String insertTempTable = "";
				    String selectTempTable = "";
			        String projection = "";
	            	// Each pass first picks its source and target. The != tests compare
	            	// references, which work here because every value ever assigned to
	            	// selectTempTable is a string literal and Java interns literals. When a pass
	            	// applied no criterion, the same source stays selected and the target is not
	            	// cleared again.
	            	for (int b=0; b < searchCriteria.length; b++)
	            	{
	            		//Set up which tables to insert into and select from
	            		if(lookInListingTable)
				        {
				        	insertTempTable = "fullListingTempTable1";
				        	selectTempTable = "Listing";
				        	projection = "rowid";
				        }
				        else if(listingTable1HoldingData && selectTempTable != "fullListingTempTable1")
				        {
				        	cursorDB.execSQL("DELETE FROM fullListingTempTable2");
				        	insertTempTable = "fullListingTempTable2";
				        	selectTempTable = "fullListingTempTable1";
				        	projection = "_id";
				        }
				        else if(!listingTable1HoldingData && selectTempTable != "fullListingTempTable2")
				        {
				        	cursorDB.execSQL("DELETE FROM fullListingTempTable1");
				        	insertTempTable = "fullListingTempTable1";
				        	selectTempTable = "fullListingTempTable2";
				        	projection = "_id";
				        }
				        
	            		//Check to see if there are search criteria to work with
				        if(b == 1 || b == 3 || b == 5)
				        {
				        	boolean areaPicked = false;
				        	for(int i=0; i<marketArea.getFields(b).length; i++)
				        	{
				        		if(marketArea.getFields(b)[i].selected)
				        		{
				        			if(lookInListingTable)
				        			{
				        				cursorDB.execSQL("INSERT INTO " + insertTempTable + " SELECT " + projection + ", " + columnNamesTemp + " FROM " + selectTempTable + " WHERE Column" + String.valueOf(b) + " MATCH '" + String.valueOf(marketArea.getFields(b)[i].index) + "'");
				        			}
				        			else
				        			{
				        				cursorDB.execSQL("INSERT INTO " + insertTempTable + " SELECT " + projection + ", " + columnNamesTemp + " FROM " + selectTempTable + " WHERE Column" + String.valueOf(b) + " = '" + String.valueOf(marketArea.getFields(b)[i].index) + "'");
				        			}
				        			areaPicked = true;
				        		}
				        	}
				        	
				        	if(areaPicked)
				        	{
					        	lookInListingTable=false;
					        	if(!listingTable1HoldingData)
					        	{
					        		listingTable1HoldingData = true;
					        	}
					        	else
					        	{
					        		listingTable1HoldingData = false;
					        	}
				        	}
				        }
				        else if(b == 4 || searchCriteria[b] != null)
	            		{
	            			// A field of type 2 matches any value in compareIntArrayValue, with
	            			// one INSERT per value, so the results are the union of the matches.
	            			if(fieldHeaders[b].fieldType == 2 && searchCriteria[b].compareIntArrayValue.length > 0)
				            {
				            	for(int y=0; y < searchCriteria[b].compareIntArrayValue.length; y++)
				            	{	
				            		if(lookInListingTable)
				            		{
				            			cursorDB.execSQL("INSERT INTO " + insertTempTable + " SELECT " + projection + ", " + columnNamesTemp + " FROM " + selectTempTable + " WHERE Column" + String.valueOf(searchCriteria[b].fieldIndex) + " MATCH '" + String.valueOf(searchCriteria[b].compareIntArrayValue[y]) + "'");
				            		}
				            		else
				            		{
				            			cursorDB.execSQL("INSERT INTO " + insertTempTable + " SELECT " + projection + ", " + columnNamesTemp + " FROM " + selectTempTable + " WHERE Column" + String.valueOf(searchCriteria[b].fieldIndex) + " = '" + String.valueOf(searchCriteria[b].compareIntArrayValue[y]) + "'");
				            		}
				            	}
				            	
				            	lookInListingTable=false;
					        	if(!listingTable1HoldingData)
					        	{
					        		listingTable1HoldingData = true;
					        	}
					        	else
					        	{
					        		listingTable1HoldingData = false;
					        	}
				            }
				            else if(fieldHeaders[b].fieldType == 0 && searchCriteria[b].compareStringValue.length() > 0)
				            {
				            	// compareType 5 asks for an exact match. Any other compare type is
				            	// a substring search: a wildcard full-text match on the first
				            	// pass, or LIKE %value% on the temp tables.
				            	if(searchCriteria[b].compareType == 5)
				            	{
				            		cursorDB.execSQL("INSERT INTO " + insertTempTable + " SELECT " + projection + ", " + columnNamesTemp + " FROM " + selectTempTable + " WHERE Column" + String.valueOf(searchCriteria[b].fieldIndex) + " = ?", new Object[]{searchCriteria[b].compareStringValue});
				            	}
				            	else
				            	{
				            		if(lookInListingTable)
				            		{
				            			cursorDB.execSQL("INSERT INTO " + insertTempTable + " SELECT " + projection + ", " + columnNamesTemp + " FROM " + selectTempTable + " WHERE Column" + String.valueOf(searchCriteria[b].fieldIndex) + " MATCH ?", new Object[]{"*" + searchCriteria[b].compareStringValue + "*"});
				            		}
				            		else
				            		{
				            			cursorDB.execSQL("INSERT INTO " + insertTempTable + " SELECT " + projection + ", " + columnNamesTemp + " FROM " + selectTempTable + " WHERE Column" + String.valueOf(searchCriteria[b].fieldIndex) + " LIKE ?", new Object[]{"%" + searchCriteria[b].compareStringValue + "%"});
				            		}
				            	}
				            	
				            	lookInListingTable=false;
					        	if(!listingTable1HoldingData)
					        	{
					        		listingTable1HoldingData = true;
					        	}
					        	else
					        	{
					        		listingTable1HoldingData = false;
					        	}
				            }
				            
				            else if(b == 4 && (marketArea.minPrice > 0 || marketArea.maxPrice < 99999999))
				            {
				            	cursorDB.execSQL("INSERT INTO " + insertTempTable + " SELECT " + projection + ", " + columnNamesTemp + " FROM " + selectTempTable + " WHERE CAST(Column"+String.valueOf(b)+" AS INTEGER) BETWEEN " + String.valueOf(marketArea.minPrice) + " AND " + String.valueOf(marketArea.maxPrice));
				            	
				            	lookInListingTable=false;
					        	if(!listingTable1HoldingData)
					        	{
					        		listingTable1HoldingData = true;
					        	}
					        	else
					        	{
					        		listingTable1HoldingData = false;
					        	}
				            }
				            
				            else if(b!=4 && fieldHeaders[b].fieldType == 1 && searchCriteria[b].compareIntValue != -1)
				            {
				                // For numeric fields, compareType 0 means equal, 1 means at least
				                // and 2 means at most; any other type inserts nothing but still
				                // flips the holder flag, which leaves the next source table empty.
				                if(searchCriteria[b].compareType == 0)
				                {
				                	cursorDB.execSQL("INSERT INTO " + insertTempTable + " SELECT " + projection + ", " + columnNamesTemp + " FROM " + selectTempTable + " WHERE CAST(Column"+String.valueOf(searchCriteria[b].fieldIndex)+" AS Integer) = " + String.valueOf(searchCriteria[b].compareIntValue));
				                }
				                else if(searchCriteria[b].compareType == 1)
				                {
				                	cursorDB.execSQL("INSERT INTO " + insertTempTable + " SELECT " + projection + ", " + columnNamesTemp + " FROM " + selectTempTable + " WHERE CAST(Column"+String.valueOf(searchCriteria[b].fieldIndex)+" AS Integer) >= " + String.valueOf(searchCriteria[b].compareIntValue));
				                }
				                else if(searchCriteria[b].compareType == 2)
				                {
				                	cursorDB.execSQL("INSERT INTO " + insertTempTable + " SELECT " + projection + ", " + columnNamesTemp + " FROM " + selectTempTable + " WHERE CAST(Column"+String.valueOf(searchCriteria[b].fieldIndex)+" AS Integer) <= " + String.valueOf(searchCriteria[b].compareIntValue));
				                }
				                
				                lookInListingTable=false;
					        	if(!listingTable1HoldingData)
					        	{
					        		listingTable1HoldingData = true;
					        	}
					        	else
					        	{
					        		listingTable1HoldingData = false;
					        	}
				            }	
				        }
	    			}
					
	      			// Only the first maxResults rows of the final holder table are copied, which
	      			// is why the non-quick query below needs no LIMIT of its own.
	      			if (listingTable1HoldingData) {
						cursorDB.execSQL("INSERT INTO listingTempTable SELECT _id, Column0, Column10, Column4, Column3, Column1 FROM fullListingTempTable1"+" LIMIT "+String.valueOf(maxResults));
					} else {
						cursorDB.execSQL("INSERT INTO listingTempTable SELECT _id, Column0, Column10, Column4, Column3, Column1 FROM fullListingTempTable2"+" LIMIT "+String.valueOf(maxResults));
					}
				}
			}
			
			if (quickSearch != null) {
				// LPrice is declared Integer, so SQLite's column affinity stores numeric text as
				// numbers and the ORDER BY sorts prices numerically.
				cursor = cursorDB.rawQuery("SELECT _id, HSHEET, Addr, LPrice, Stat, Area FROM listingTempTable ORDER By LPrice LIMIT " + String.valueOf(maxResults), null);
			} else {
				cursor = cursorDB.rawQuery("SELECT _id, HSHEET, Addr, LPrice, Stat, Area FROM listingTempTable ORDER By LPrice", null );
	            }
		}
		catch (Exception ex) {
			// A disk I/O error returns null. Any other failure is logged and also returns null.
			String cleanedUpExceptionText = ex.toString();
			if (cleanedUpExceptionText.contains("disk I/O error")) {
				return null;
			}
			logError("getListingCursor", ex);
			return null;
		}
		
		return cursor;
	}

	/**
	 * Builds the listing menu: rows 0 to 4 are fixed search entries, and each client profile
	 * becomes row i+5 with its name, note and time stamp. The profile's search criteria are
	 * appended to allSearchCriterias in the same order, so when the caller passes an empty vector,
	 * row _id n at 5 or above matches element n-5. The previous home cursor and the shared handle
	 * are closed first.
	 */
	public Cursor getListingHomeCursor(Vector<SearchCriteria[]> allSearchCriterias)
	{
		closeCursor(listingCursor);
        closeDatabase(cursorDB, false);
        
        try
        {
	        logOpen("getListingHomeCursor", getName(22));
	        cursorDB = getDatabaseByRecordStore(22);
	        cursorDB.execSQL("DROP TABLE IF EXISTS listingHomeTempTable");
	        cursorDB.execSQL("CREATE TEMP TABLE listingHomeTempTable (_id INTEGER PRIMARY KEY, Title TEXT, Notes TEXT, DateChange TEXT)");
	        
	        cursorDB.execSQL("INSERT INTO listingHomeTempTable SELECT 0, '"  + UiTools.LISTING_SEARCH_MENU_QUICK_SEARCH + "', '', ''");
	        cursorDB.execSQL("INSERT INTO listingHomeTempTable SELECT 1, '"  + UiTools.LISTING_SEARCH_MENU_CUSTOM_SEARCH + "', '', ''");
	        cursorDB.execSQL("INSERT INTO listingHomeTempTable SELECT 2, '"  + UiTools.LISTING_SEARCH_MENU_HOTSHEETS + "', '', ''");
	        cursorDB.execSQL("INSERT INTO listingHomeTempTable SELECT 3, '"  + UiTools.LISTING_SEARCH_MENU_MY_LISTINGS + "', '', ''");
			cursorDB.execSQL("INSERT INTO listingHomeTempTable SELECT 4, '"  + UiTools.LISTING_SEARCH_MENU_SAVED_SEARCHES + "', '', ''");
	        Vector allClientProfileTemp = super.getAllClientProfiles();
	        
	        for(int i=0; i < allClientProfileTemp.size(); i++)
	        {
	        	allSearchCriterias.add(((ClientProfile)allClientProfileTemp.get(i)).buildSearchCriteria());
	        	// Profile values are bound as parameters, and String.valueOf turns a null field
	        	// into the text "null".
	        	cursorDB.execSQL("INSERT INTO listingHomeTempTable SELECT " + String.valueOf(i+5) + ", ?, ?, ?", new Object[]{String.valueOf(((ClientProfile)allClientProfileTemp.get(i)).name), String.valueOf(((ClientProfile)allClientProfileTemp.get(i)).note), String.valueOf(((ClientProfile)allClientProfileTemp.get(i)).timeStamp)});
	        }

	        listingCursor = cursorDB.rawQuery("SELECT _id, Title, Notes, DateChange FROM listingHomeTempTable", null);
        }
        catch (Exception ex) 
        {
        	logError("getListingHomeCursor", ex);
        }
		
		return listingCursor;
	}

	/**
	 * Recreates the empty store 19 table; hotsheet values already written into listing rows by
	 * writeFullHotsheets are not touched.
	 */
	@Override
	public int deleteAllHotsheet()
	{
		this.safeDeleteRecordStore(19);
		return 0;
	}

	@Override
	//Only the hotsheet columns of the existing listing rows are updated
	public int writeFullHotsheets(String serializedData, int eventBase, int progressInterval, int currentTotal)
	{
		int returnCode = 0;
		SQLiteDatabase db = null;
		String tableName = getName(19);
		
		try
		{
			if(serializedData != null)
			{
				logOpen("writeFullHotsheets", tableName);
				db = getDatabaseByRecordStore(19);
				
				String deleteHsheets = "UPDATE Listing SET Column0 = '0' WHERE Column0 MATCH 'A OR S OR P OR 1'";
				SQLiteStatement delete = db.compileStatement(deleteHsheets);
				delete.execute();
				
				String SQL = "UPDATE Listing SET Column0 = ? , HSHEETDate = ? WHERE HashId MATCH ?";
				SQLiteStatement updateListing = db.compileStatement(SQL);
				String[] rawHsheet = serializedData.split("\\|", -1);
				MessageDigest md = MessageDigest.getInstance("MD5");
				
				db.beginTransaction();
				for(int i = 0; i < rawHsheet.length;i++)
				{
					String[] hsheetData = rawHsheet[i].split("\\^",-1);
					
					//Check the length of the data and verify the record
					if(hsheetData.length == 4)
					{
						hsheetData[0] = (hsheetData[0].charAt(0) < ' ') ? hsheetData[0].substring(2) : hsheetData[0];
				        
						// A listing row is updated only when the MD5 of hotsheet fields 0 and 3
						// equals the HashId that writeRawListings built from listing fields 2 and
						// 4, so those field pairs must carry the same text.
						byte[] plainText = (hsheetData[0] + hsheetData[3]).getBytes();
						byte[] hash = md.digest(plainText);
		            	String hashText = BitConverter.getHexString(hash, 0, hash.length);
						
		            	updateListing.bindString(1, hsheetData[1]);
						updateListing.bindString(2, hsheetData[2]);
						updateListing.bindString(3, hashText);
		            	updateListing.execute();
		            	
			            updateListing.clearBindings();
					}
				}
				db.setTransactionSuccessful();
			}
		}
		catch(Exception ex)
		{
			AppLog.logError(getClass(), "writeFullHotsheets", ex);
			returnCode = getDBErrorCodeFromException(ex);
		}
		finally
		{
			logClose("writeFullHotsheets", tableName);
			closeDatabase(db, true);
		}
		
		return returnCode;
	}

	/**
	 * Uses 11 columns for the recreated personal listing table.
	 */
	public int deleteAllPersonaListing() {
		return deleteAllPersonalListing(11);
	}
	
	/**
	 * Drops and recreates the personal listing table with totalHeaders columns; failures are
	 * logged and 0 is returned in every case.
	 */
	public int deleteAllPersonalListing(int totalHeaders)
	{
		SQLiteDatabase sqlDatabase = null;
		try
		{
			logOpen("deleteAllPersonalListing", getName(23));
			sqlDatabase = getDatabaseByRecordStore(23);

			String tableName = getName(23);
			mlsDatabase.deleteTable(sqlDatabase, tableName);
			mlsDatabase.createPersonalListingTable(sqlDatabase, totalHeaders);
		}
		catch (Exception ex)
		{
			logError("deleteAllPersonalListing", ex);
		}
		finally
		{
			logClose("deleteAllPersonalListing", getName(23));
			closeDatabase(sqlDatabase, false);
		}

		return 0;
	}

	@Override
	//Deletes all the personal listings, then writes the new list
	public int writeFullPersonalListing(String serializedData, int eventBase, int progressInterval, int currentTotal) 
	{
		FieldHeader[] fieldHeaderArray = getAllFieldHeaders();
		int totalHeaders = fieldHeaderArray.length;
		
		deleteAllPersonalListing(totalHeaders);
		
		int returnCode = 0;
		SQLiteDatabase db = null;
		String tableName = getName(23);
		
		try
		{
			if(serializedData != null)
			{
				logOpen("writeFullPersonalListing", tableName);
				db = getDatabaseByRecordStore(23);
				String columnNames = "";
				String paramMarkers = "";
				
				for(int i = 0; i < totalHeaders;i++)
				{
					if(i < totalHeaders-1)
					{
						columnNames += "Column" + String.valueOf(i) + ", ";
						paramMarkers += "?,";
					}
					else
					{
						columnNames += "Column" + String.valueOf(i) + "";
						paramMarkers += "?";
					}
				}
				
				String SQL = "INSERT INTO " + tableName + " (" + columnNames + ") VALUES (" + paramMarkers + ")";
				SQLiteStatement insertListing = db.compileStatement(SQL);
				String[] rawListings = serializedData.split("\\|", -1);
				
				db.beginTransaction();
				for(int i = 0; i < rawListings.length;i++)
				{
					String[] listingData = rawListings[i].split("\\^",-1);
					
					//Check the length of the data and verify the record
					if(listingData.length == totalHeaders)
					{
						// The same two-character strip of a leading control prefix as for
						// listings; an empty first field throws and rolls back the batch.
						listingData[0] = (listingData[0].charAt(0) < ' ') ? listingData[0].substring(2) : listingData[0];
				        
						for(int a=1; a<=totalHeaders;a++)
						{
							insertListing.bindString(a, listingData[a-1]);
						}
						insertListing.executeInsert();
			            insertListing.clearBindings();
					}
				}
				db.setTransactionSuccessful();
			}
		}
		catch(Exception ex)
		{
			AppLog.logError(getClass(), "writeFullPersonalListing", ex);
			returnCode = getDBErrorCodeFromException(ex);
		}
		finally
		{
			logClose("writeFullPersonalListing", tableName);
			closeDatabase(db, true);
		}
		
		return returnCode;
	}

	/**
	 * The 17 to 26 range must match the one in safeDeleteRecordStore so that tables are dropped,
	 * created and read in the same database.
	 */
	private SQLiteDatabase getDatabaseByRecordStore(int recordStoreId) {
		if (recordStoreId >= 17 && recordStoreId <= 26) {
			return mlsDatabase.getSQLiteDatabase();
		}
		return database.getSQLiteDatabase();
	}
	
	@Override
	public boolean eDataControllerAlwaysLoaded()
	{
		return true;
	}

	@Override
	public boolean externalStorageAvailable() {
		return mlsDatabase.externalStorageAvailable();
	}

	/**
	 * Fills a temporary table with every market area field whose description contains
	 * searchCriteria, ignoring case, and returns a cursor over it. An empty search matches every
	 * field. The _id of each row is the field's index in marketAreaCriteria, so a picked row leads
	 * straight back to its array entry. This method has no try block, so SQL errors reach the
	 * caller.
	 */
	public Cursor getAreaCursor(String searchCriteria, MarketAreaField[] marketAreaCriteria)
	{
		closeCursor(areaCursor);
        closeDatabase(cursorDB, false);

        logOpen("getAreaCursor", getName(26));
        cursorDB = getDatabaseByRecordStore(26);
        cursorDB.execSQL("DROP TABLE IF EXISTS marketAreaTempTable");
        cursorDB.execSQL("CREATE TEMP TABLE marketAreaTempTable (_id Integer PRIMARY KEY, Area TEXT)");
        
		for (int i = 0; i < marketAreaCriteria.length; i++)
		{
			if(marketAreaCriteria[i].description.toLowerCase().contains(searchCriteria.toLowerCase()))
			{
				if (marketAreaCriteria[i].description.contains("'"))
				{
					// Single quotes are doubled so the description stays inside the SQL string
					// literal: O'Hare becomes O''Hare.
					cursorDB.execSQL("INSERT INTO marketAreaTempTable SELECT '" + String.valueOf(i) + "', '" + marketAreaCriteria[i].description.replaceAll("'", "''") + "'");
				}
				else
				{
					cursorDB.execSQL("INSERT INTO marketAreaTempTable SELECT '" + String.valueOf(i) + "', '" + marketAreaCriteria[i].description + "'");
				}
			}
		}

		areaCursor = cursorDB.rawQuery("SELECT _id, Area FROM marketAreaTempTable", null);
		return areaCursor;
	}

	/**
	 * The main database helper's context; the count preference writes use it so they share one
	 * preference store with the reads.
	 */
	public Context getContext()
	{
		return database.context;
	}

	/**
	 * Loads the bundled demo XML asset into a kXML document and handles each child of the
	 * DownloadData root by its Name attribute. Market areas are parsed and stored, listings are
	 * passed to a ReceiverParser with this database, and demo keybox activities are split and
	 * added unless proOnly is set. Any other section goes to the InfoSourceProvider that the
	 * metadata gives for its name; when proOnly is set, only the listed section names get through.
	 * Only I/O and XML parser errors are caught; number parsing errors reach the caller.
	 */
	@Override
	public void copyDemoDatabase(boolean proOnly)
	{
		InputStream in = null;
		try
		{
			XmlPullParser parser = new KXmlParser();
			Document doc = null;

			in = database.context.getAssets().open(DEMO_DATABASE_FILNAME);
			parser.setInput(in, null);
			doc = new Document();
			doc.parse(parser);

			//get the root datachart node
			int rootNode = doc.indexOf(null, "DownloadData", 0);
			Element root = doc.getElement(rootNode);
			int nodeCount = root.getChildCount();

			MetaDataDefinition meta = new MetaDataDefinition();
			KeyConfig k = new KeyConfig();
			k.serviceLevel = 'I';
			k.downloadListing = true;
			k.downloadRoster = true;
			// Metadata is built from a KeyConfig with listing and roster downloads enabled so that
			// getInfoSourceProvider can return providers for those sections.
			getMetaData(meta, k, 1);

			for(int i=0; i < nodeCount; i++)
			{
				Element node = root.getElement(i);
				if (node != null)
				{
					String name = node.getAttributeValue("", "Name");
					if (name.equalsIgnoreCase("marketarea")) {
						Element marketAreaData = node.getElement(node.indexOf(null, "GetMarketAreaDataResult", 0));
						MarketAreaClient mac = new AndroidMarketAreaClient(eventListener, null);
						MarketArea newMarketArea = new MarketArea();
						mac.parseXmlResponse(marketAreaData, newMarketArea);
						setMarketArea(newMarketArea);
   					} else if (name.equalsIgnoreCase("listing")) {
						new ReceiverParser(node, this);
					} else if (name.equalsIgnoreCase("demokeyboxactivity")
							&& !proOnly) {
						// The activity text is taken from child 1 of the node and holds
						// '|'-separated records with seven '^'-separated fields.
						String activities = (String)node.getChild(1);
						String[] activityArray = activities.split("\\|", -1);
						String[] splitActivities;

						for(int x=0; x < activityArray.length; x++)
						{
							splitActivities = activityArray[x].split("\\^", -1);
							if (splitActivities.length == 7)
							{
								KeyboxActivity parsedRecord = new KeyboxActivity();
								// Field layout: 0 is the keybox serial, 1 the key serial, 2 the
								// extra-showing flag (any value but "0" means true), 3 and 6 are
								// twelve-digit times, and 4 and 5 are rejoined with '^' as the
								// contact info.
								parsedRecord.agentContactInfo = splitActivities[4]+"^"+splitActivities[5];
								// Characters 0-3, 4-5, 6-7, 8-9 and 10-11 of the time field are
								// parsed as integers and passed in that order to the CalendarTime
								// constructor; a shorter field throws.
								parsedRecord.transactionTime.copy(new CalendarTime(Integer.parseInt(splitActivities[3].substring(0,4)),Integer.parseInt(splitActivities[3].substring(4,6)),Integer.parseInt(splitActivities[3].substring(6,8)),Integer.parseInt(splitActivities[3].substring(8,10)),Integer.parseInt(splitActivities[3].substring(10,12))));
								parsedRecord.keySerialNumber = Long.parseLong(splitActivities[1]);
								parsedRecord.extraShowing = !splitActivities[2].equalsIgnoreCase("0") ? true : false;
								parsedRecord.readTime.copy(new CalendarTime(Integer.parseInt(splitActivities[6].substring(0,4)),Integer.parseInt(splitActivities[6].substring(4,6)),Integer.parseInt(splitActivities[6].substring(6,8)),Integer.parseInt(splitActivities[6].substring(8,10)),Integer.parseInt(splitActivities[6].substring(10,12))));
								parsedRecord.keyboxSerialNumber = Long.parseLong(splitActivities[0]);
								addKeyboxActivity(parsedRecord);
							}
						}
					} else if (!proOnly
								|| name.equalsIgnoreCase("showings")
								|| name.equalsIgnoreCase("downloadfeedback")
						        || name.equalsIgnoreCase("fieldheader")
							    || name.equalsIgnoreCase("roster")
								|| name.equalsIgnoreCase("personals")
								|| name.equalsIgnoreCase("hotsheet")) {
						InfoSourceProvider p = meta.getInfoSourceProvider(name);
						if (p != null) {
							p.parseDownloadData(node);
						} else {
							Log.e(AndroidLocalDatabase.TAG, "copyDemoDatabase: No InfoSourceProvider for " + name);
						}
					}
				}
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		catch(XmlPullParserException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * The roster and listing tables both live in the MLS database, so both count preferences are
	 * zeroed along with it; the main database is kept.
	 */
	@Override
	public void deleteProData()
	{
		//Delete the MLS Database, and reset listings and roster counts
		mlsDatabase.deleteDatabase();
		AndroidDeviceTools.setSharedPrefInt(LISTING_COUNT_PREF, 0, database.context);
		AndroidDeviceTools.setSharedPrefInt(ROSTER_COUNT_PREF, 0, database.context);
	}
}
