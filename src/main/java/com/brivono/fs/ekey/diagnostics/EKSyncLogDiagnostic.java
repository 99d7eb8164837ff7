/*
 * Reformats one sync log record into readable diagnostic JSON for the report. Start and end times,
 * duration, sync type name and exit code are written, keyed by the enum constants. Error title and
 * description are added only when the exit code is nonzero.
 */
package com.brivono.fs.ekey.diagnostics;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.data.models.EKSyncSummary;

import org.json.JSONObject;

import uu.toolbox.core.UUJson;

public class EKSyncLogDiagnostic extends EKSyncSummary {
    private enum SyncLogField {
        Start,
        End,
        Duration,
        SyncType,
        ExitCode,
        Error,
        ErrorDescription
    }

    @Override
    public @NonNull JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        UUJson.safePut(json, SyncLogField.Start, EKStrings.formatDiagnosticReportTimestamp(getStartTime()));
        UUJson.safePut(json, SyncLogField.End, EKStrings.formatDiagnosticReportTimestamp(getEndTime()));
        // Duration comes from syncDuration, so it reflects the record's own values, not the
        // current time.
        UUJson.safePut(json, SyncLogField.Duration, EKStrings.formatDuration(syncDuration()));
        // The sync type is written as its enum constant name.
        UUJson.safePut(json, SyncLogField.SyncType, getSyncType().name());

        int exitCode = getExitCode();
        UUJson.safePut(json, SyncLogField.ExitCode, EKStrings.formatErrorCode(exitCode));
        if (exitCode != 0) {
            UUJson.safePut(json,SyncLogField.Error, EKStrings.titleTextForError(exitCode));
            UUJson.safePut(json,SyncLogField.ErrorDescription, EKStrings.messageTextForError(exitCode));
        }

        return json;
    }
}
