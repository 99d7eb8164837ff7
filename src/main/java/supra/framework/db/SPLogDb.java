/*
 * Stores log lines in a database named "SPLog_" plus the caller's identifier, holding a single
 * SPLogEntry table. Each level-specific log method funnels into writeLog, which orders entries by
 * a strictly increasing millisecond timestamp. Reads either page newest first or take the oldest
 * lines before a cutoff. Cleanup deletes by age, by list or all at once.
 */
package supra.framework.db;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import supra.framework.SPLogLevel;
import supra.framework.SPLogStorage;

import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUDatabaseDefinition;
import uu.toolbox.data.UUSql;

public class SPLogDb extends SPSQLCipherDatabase implements SPLogStorage
{
    /**
     * The timestamp of the last line written. The timestamp is the row's primary key, so each
     * line takes a later one than the line before it.
     */
    private long lastTimestamp;

    /**
     * Schema version 1 with SPLogEntry as its only model; changing the model set would need a new
     * version.
     */
    private static UUDatabaseDefinition createDefinition(@NonNull final String name)
    {
        return new UUDatabaseDefinition()
        {
            @Override
            public ArrayList<UUDataModel> getDataModels(int dbVersion)
            {
                ArrayList<UUDataModel> models = new ArrayList<>();
                models.add(new SPLogEntry());
                return models;
            }

            @Override
            public String getDatabaseName()
            {
                return "SPLog_" + name;
            }

            @Override
            public int getVersion()
            {
                return 1;
            }
        };
    }

    public SPLogDb(@NonNull Context context, @NonNull String identifier)
    {
        super(context, createDefinition(identifier));
    }

    /**
     * The timestamp is wall-clock milliseconds, which listLogs, listOldestLogs and truncateOldLogs
     * compare against; a line written in the same millisecond as the one before it (or while the
     * clock is behind it) takes the next millisecond, so it is added instead of replacing that line.
     */
    private synchronized void writeLog(@NonNull SPLogLevel level, @NonNull String tag, @NonNull String message)
    {
        SPLogEntry logEntry = new SPLogEntry();
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        logEntry.setTimestamp(lastTimestamp);
        logEntry.setLevel(level.getValue());
        logEntry.setTag(tag);
        logEntry.setMessage(message);
        updateObject(SPLogEntry.class, logEntry);
    }

    @Override
    public void clearLogs()
    {
        // Removes every entry through the base class.
        truncateTable(SPLogEntry.class);
    }

    @Override
    public int countLogs()
    {
        return count(SPLogEntry.class);
    }

    @Override
    public void deleteLogs(@NonNull ArrayList<SPLogEntry> logEntries)
    {
        deleteObjectList(SPLogEntry.class, logEntries);
    }

    @Override
    public ArrayList<SPLogEntry> listLogs(int page, int pageSize)
    {
        // Newest first; UUSql.formatLimitClause turns page and pageSize into the limit.
        return queryMultipleObjects(SPLogEntry.class, null, null, "timestamp DESC", UUSql.formatLimitClause(page, pageSize));
    }

    @Override
    public ArrayList<SPLogEntry> listOldestLogs(long beforeTimestamp, int max)
    {
        // Oldest first, at most max rows, each strictly earlier than beforeTimestamp.
        return queryMultipleObjects(SPLogEntry.class, "timestamp < ?", new String[]{String.valueOf
                (beforeTimestamp)}, "timestamp ASC", String.valueOf(max));
    }

    @Override
    public void logDebug(@NonNull String tag, @NonNull String message)
    {
        writeLog(SPLogLevel.DEBUG, tag, message);
    }

    @Override
    public void logError(@NonNull String tag, @NonNull String message)
    {
        writeLog(SPLogLevel.ERROR, tag, message);
    }

    @Override
    public void logFatal(@NonNull String tag, @NonNull String message)
    {
        writeLog(SPLogLevel.FATAL, tag, message);
    }

    @Override
    public void logInfo(@NonNull String tag, @NonNull String message)
    {
        writeLog(SPLogLevel.INFO, tag, message);
    }

    @Override
    public void logTrace(@NonNull String tag, @NonNull String message)
    {
        writeLog(SPLogLevel.TRACE, tag, message);
    }

    @Override
    public void logWarning(@NonNull String tag, @NonNull String message)
    {
        writeLog(SPLogLevel.WARN, tag, message);
    }

    @Override
    public void truncateOldLogs(int oldLogDays)
    {
        // 86400000 ms per day
        delete("spLogEntry", "timestamp < ?", new String[]{String.valueOf((System.currentTimeMillis
                () - (oldLogDays * 86400000L)))});
    }

    @Override
    public int countLogs(int minLevel)
    {
        // Counts lines whose stored integer level is at least minLevel, using the values set from
        // SPLogLevel.getValue.
        return count("spLogEntry", "level >= ?", new String[]{String.valueOf(minLevel)});
    }
}
