/*
 * Streams a sync response object into one SQLite table and its full-text table.
 * parseSuccessResponse hands the reader to parse, which walks the top-level members and sends
 * FieldHeaders, Deletes and Adds to their parsers; a subclass supplies header handling, row
 * parsing, binding, columns and deletes. Queued rows are written as one multi-row INSERT on a full
 * sync, or REPLACE otherwise, compiled once per prefix and row count and cached. Deletes go out in
 * groups of up to 999. At the end of parse the transaction a subclass opened is marked successful,
 * then the full-text index is rebuilt and the statement cache cleared.
 */
package com.brivono.fs.ekey.framework.data;

import android.util.JsonReader;
import android.util.JsonToken;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import supra.framework.SPMetric;
import supra.framework.api.SPJsonStreamResponseParser;

import uu.toolbox.core.UUCloseable;
import uu.toolbox.core.UUString;
import uu.toolbox.data.UUSQLiteDatabase;
import uu.toolbox.data.UUSQLiteStatement;
import uu.toolbox.data.UUSql;
import uu.toolbox.data.g;
import uu.toolbox.logging.UULog;
import uu.toolbox.network.UUHttpResponse;

abstract class JsonTableSyncParser extends SPJsonStreamResponseParser
{
    /**
     * Matched exactly, case included, against the response's top-level member names.
     */
    private enum SyncSection { Version, FieldHeaders, Adds, Deletes, Data }

    protected JsonReader jsonReader;
    protected EKDatabase database;
    protected UUSQLiteDatabase db;
    protected boolean fullSync;

    /**
     * Rows queued by the subclass, each holding every value for one row; submitAddBatch writes
     * them all as one statement and resets this to null.
     */
    protected ArrayList<ArrayList<Object>> workingAddBatch;
    /**
     * Delete ids waiting to be sent; null when none are waiting.
     */
    private ArrayList<String> pendingDeletes;

    private final SPMetric parseMetric = new SPMetric("parse");
    private final SPMetric insertMetric = new SPMetric("insert");
    private final SPMetric updateMetric = new SPMetric("update");
    private final SPMetric deleteMetric = new SPMetric("delete");
    private final SPMetric commitMetric = new SPMetric("commit");
    private final SPMetric optimizeIndexMetric = new SPMetric("optimizeIndex");

    /**
     * Compiled statements keyed by prefix and row count, such as "INSERT_83", so batches of equal
     * size reuse one statement.
     */
    private final HashMap<String, UUSQLiteStatement> statementCache = new HashMap<>();

    private String tableName;
    private String ftsTableName;

    protected JsonTableSyncParser(boolean fullSync, @NonNull EKDatabase database,
                                  @NonNull String tableName, @NonNull String ftsTableName)
    {
        this.fullSync = fullSync;
        this.tableName = tableName;
        this.ftsTableName = ftsTableName;
        this.database = database;
        db = database.getReadWriteDatabase();
    }

    protected abstract int bindStatement(int columnIndex, @NonNull UUSQLiteStatement statement, @NonNull ArrayList<Object> values);
    protected abstract void executeDeleteBatch(@NonNull ArrayList<String> batch);
    @NonNull
    protected abstract ArrayList<Object> getColumns();
    protected abstract void parseFieldHeaders();
    protected abstract void parseAdds();

    /**
     * Builds one statement that inserts parameterCount rows: the parenthesized parameter list for
     * all columns is made once and repeated. Example: 3 columns and parameterCount 2 give a VALUES
     * clause with two copies of that list, joined by a comma.
     */
    private String buildInsertSql(@NonNull String prefix,
                                  @NonNull ArrayList<Object> columns,
                                  int parameterCount)
    {
        String columnList = UUString.componentsJoinedByString(columns, ",");

        // We'll use the same value list for each parameter; since it's the same, we only have to build it once
        String valueList =  String.format(Locale.US, "(%s)", UUSql.buildParameterList(columns.size()));

        ArrayList<Object> parameterValues = new ArrayList<>();
        for (int i = 0; i < parameterCount; i++)
        {
            parameterValues.add(valueList);
        }

        String parameterList = UUString.componentsJoinedByString(parameterValues, ",");

        return String.format(Locale.US, "%s INTO %s (%s) VALUES %s;", prefix, tableName, columnList, parameterList);
    }

    /**
     * Called once parsing ends; every cached statement goes to g.a before the map is emptied, so a
     * later parse compiles its statements again.
     */
    private synchronized void clearStatementCache()
    {
        for (UUSQLiteStatement statement : statementCache.values())
        {
            g.a(statement);
        }

        statementCache.clear();
    }

    @NonNull
    private UUSQLiteStatement getCachedStatement(@NonNull String prefix, int parameterCount)
    {
        String key = String.format(Locale.US, "%s_%d", prefix, parameterCount);
        UUSQLiteStatement statement = statementCache.get(key);

        if (statement == null)
        {
            String insertSql = buildInsertSql(prefix, getColumns(), parameterCount);
            UULog.debug(getClass(), "getCachedStatement", insertSql);

            statement = db.compileStatement(insertSql);
            statementCache.put(key, statement);
        }

        return statement;
    }

    private SPMetric metricFor(boolean fullSync)
    {
        if (fullSync)
        {
            return insertMetric;
        }
        return updateMetric;
    }

    /**
     * Collects string ids from the Deletes array, skipping other values, and flushes every 999 ids
     * and once at the end. Example: 2,500 ids reach the subclass as batches of 999, 999 and 502.
     */
    private void parseDeletes()
    {
        try
        {
            if (jsonReader.peek() == JsonToken.BEGIN_ARRAY)
            {
                jsonReader.beginArray();

                while (jsonReader.hasNext())
                {
                    if (jsonReader.peek() == JsonToken.STRING)
                    {
                        if (pendingDeletes == null)
                        {
                            pendingDeletes = new ArrayList<>();
                        }

                        pendingDeletes.add(jsonReader.nextString());

                        if (pendingDeletes.size() >= 999)
                        {
                            flushDeletes();
                        }
                    }
                    else
                    {
                        jsonReader.skipValue();
                    }
                }

                flushDeletes();

                jsonReader.endArray();
            }
        }
        catch (Exception ex)
        {
            UULog.error(getClass(), "parseDeletes", ex);
        }
    }

    private void flushDeletes()
    {
        if (pendingDeletes != null && pendingDeletes.size() > 0)
        {
            deleteMetric.startBlock();
            executeDeleteBatch(pendingDeletes);
            deleteMetric.endBlock(pendingDeletes.size());
            pendingDeletes = null;
        }
    }

    /**
     * Consumes nothing, so on its next pass parse's loop sees the Version value as a token that is
     * not a name and skips it.
     */
    protected void parseVersion()
    {
    }

    public void parse()
    {
        parseMetric.start();
        boolean rebuildIndex = false;
        try
        {
            if (jsonReader.peek() == JsonToken.BEGIN_OBJECT)
            {
                jsonReader.beginObject();

                while (jsonReader.hasNext())
                {
                    if (jsonReader.peek() == JsonToken.NAME)
                    {
                        // A name matching no section leaves its value unread; the next pass sees a
                        // token that is not a name and skips it. The same happens to any section
                        // value its parser left unconsumed.
                        String name = jsonReader.nextName();
                        if (SyncSection.Version.name().equals(name))
                        {
                            parseVersion();
                        }
                        else if (SyncSection.FieldHeaders.name().equals(name))
                        {
                            parseFieldHeaders();
                        }
                        else if (SyncSection.Deletes.name().equals(name))
                        {
                            parseDeletes();
                        }
                        else if (SyncSection.Adds.name().equals(name))
                        {
                            parseAdds();
                        }
                    }
                    else
                    {
                        jsonReader.skipValue();
                    }
                }

                commitMetric.start();
                // Section parsers catch and log their own exceptions, so a failure inside one
                // still reaches this commit. Only an exception raised in parse() itself, or
                // rethrown by a full roster sync's adds, skips it.
                db.setTransactionSuccessful();
                commitMetric.end();

                rebuildIndex = true;
            }
        }
        catch (Exception ex)
        {
            UULog.error(getClass(), "parse", ex);
        }
        finally
        {
            // Runs even when parsing throws; ending the transaction without
            // setTransactionSuccessful is what keeps a failed sync's changes from being committed.
            database.safeEndTransaction(db);

            if (rebuildIndex)
            {
                optimizeIndexMetric.start();
                // Runs after the transaction has ended, so a failed rebuild leaves the
                // synced rows committed.
                database.execSql(UUSql.buildRebuildFullTextIndexSql(ftsTableName));
                optimizeIndexMetric.end();
            }

            parseMetric.end();
            UUCloseable.safeClose(jsonReader);
        }
    }

    @Nullable
    @Override
    protected Object parseSuccessResponse(@NonNull UUHttpResponse response)
    {
        // Only a JsonReader result is parsed; anything else leaves the tables untouched. Null is
        // returned either way, because the synced data lives only in the database.
        Object result = super.parseSuccessResponse(response);
        if (result instanceof JsonReader)
        {
            jsonReader = (JsonReader)result;
            parse();
        }

        UUCloseable.safeClose(jsonReader);

        clearStatementCache();

        return null;
    }

    protected void submitAddBatch()
    {
        if (workingAddBatch != null && workingAddBatch.size() > 0)
        {
            // A full sync has emptied the table, so plain INSERT is used; otherwise REPLACE lets
            // an incoming row that clashes with a stored row's unique key overwrite it.
            String prefix = fullSync ? "INSERT" : "REPLACE";

            SPMetric metric = metricFor(fullSync);
            metric.startBlock();

            UUSQLiteStatement statement = getCachedStatement(prefix, workingAddBatch.size());

            // SQLite parameters are numbered from 1, and each bindStatement call returns where the
            // next row starts.
            int columnIndex = 1;
            for (ArrayList<Object> data : workingAddBatch)
            {
                columnIndex = bindStatement(columnIndex, statement, data);
            }

            statement.execute();
            // Clearing the bindings lets the cached statement take the next batch of the same
            // size.
            statement.clearBindings();

            metric.endBlock(workingAddBatch.size());
            workingAddBatch = null;
        }
    }
}
