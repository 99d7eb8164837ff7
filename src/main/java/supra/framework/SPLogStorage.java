/*
 * Contract for a UULogProvider that also stores SPLogEntry records, letting callers count them
 * overall or per level, page through them, fetch the oldest before a timestamp, and delete or
 * truncate them.
 */
package supra.framework;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import supra.framework.db.SPLogEntry;

import uu.toolbox.logging.UULogProvider;

public interface SPLogStorage extends UULogProvider
{
    void clearLogs();
    int countLogs();
    int countLogs(int logLevel);
    void deleteLogs(@NonNull ArrayList<SPLogEntry> logs);
    ArrayList<SPLogEntry> listLogs(int skip, int maxLogsPerDb);
    ArrayList<SPLogEntry> listOldestLogs(long beforetimestamp, int maxLogs);
    void truncateOldLogs(int logRedundancy);
}
