/*
 * Reformats one keybox device session record into readable diagnostic JSON. The report fills an
 * instance from a base summary's JSON, then calls this override. It writes timestamps, action,
 * exit code, keybox identity, channel, battery and fob type, keyed by the enum constants.
 */
package com.brivono.fs.ekey.diagnostics;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.core.EKStrings;
import com.brivono.fs.ekey.framework.device.EKDeviceSessionSummary;
import com.brivono.fs.ekey.framework.device.EKFobDeviceType;

import org.json.JSONObject;

import uu.toolbox.core.UUJson;

public class EKKeyboxLogDiagnostic extends EKDeviceSessionSummary {
    private enum KeyboxLogField {
        Start,
        End,
        Action,
        SyncType,
        ExitCode,
        Error,
        ErrorDescription,
        KeyboxSerialNumber,
        KeyboxTime,
        SystemCode,
        Type,
        Channel,
        Battery,
        FobType
    }

    /**
     * Error title and description appear only for a nonzero exit code, and FobType appears only
     * when the type is known, so keys vary between entries.
     */
    @Override
    public @NonNull JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        UUJson.safePut(json, KeyboxLogField.Start, EKStrings.formatDiagnosticReportTimestamp(getStartTime()));
        UUJson.safePut(json, KeyboxLogField.End, EKStrings.formatDiagnosticReportTimestamp(getEndTime()));
        UUJson.safePut(json, KeyboxLogField.Action, EKStrings.titleForAction(getAction()));

        int exitCode = getExitCode();
        UUJson.safePut(json, KeyboxLogField.ExitCode, EKStrings.formatErrorCode(exitCode));
        if (exitCode != 0) {
            UUJson.safePut(json, KeyboxLogField.Error, EKStrings.titleTextForError(exitCode));
            UUJson.safePut(json, KeyboxLogField.ErrorDescription, EKStrings.messageTextForError(exitCode));
        }

        UUJson.safePut(json, KeyboxLogField.KeyboxSerialNumber, String.valueOf(getDeviceSerialNumber()));
        // Keybox time goes through the UTC formatter, while Start and End use the non-UTC
        // timestamp formatter.
        UUJson.safePut(json, KeyboxLogField.KeyboxTime, EKStrings.formatDiagnosticReportTimestampUtc(getKeyboxTime()));
        UUJson.safePut(json, KeyboxLogField.SystemCode, EKStrings.formatSystemCode(getKeyboxSystemCode()));
        UUJson.safePut(json, KeyboxLogField.Type, EKStrings.formatKeyboxType(getKeyboxType()));
        // Receives the whole session, not a single field, so the formatter can pick whichever
        // fields describe the channel.
        UUJson.safePut(json, KeyboxLogField.Channel, EKStrings.formatCommChannel(this));
        UUJson.safePut(json, KeyboxLogField.Battery, EKStrings.formatPercent(getBatteryPercent()));

        EKFobDeviceType fobType = getFobType();
        if (EKFobDeviceType.Unknown != fobType) {
            UUJson.safePut(json, KeyboxLogField.FobType, EKStrings.formatFobType(fobType));
        }

        return json;
    }
}
