/*
 * Records one device session: times, exit code, requested action, device identity and battery
 * bytes, a command log and named timing metrics. fillDataFields reads the package-level
 * commChannel, snapshot, activity and startSessionOptions fields, which have no setters here, so
 * they must be assigned before end() runs. end() stamps endTime, copies those live values into the
 * column fields and stops any metric still running. The record round-trips through toJsonObject
 * and fillFromJson, and the Parcelable methods go through the JSON parcel helpers.
 * toServerUploadJsonObject builds a separate upload form, and the nested Sql class builds
 * migration and wipe statements for the table.
 */
package com.brivono.fs.ekey.framework.device;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivono.fs.ekey.framework.EKError;
import com.brivono.fs.ekey.framework.core.EKDeviceAction;
import com.brivono.fs.ekey.framework.core.EKDeviceType;
import com.brivono.fs.ekey.framework.core.EKTrackingAction;
import com.brivono.fs.ekey.framework.data.models.EKCommandLog;
import com.brivono.fs.ekey.framework.data.models.EKDeviceActivity;
import com.brivono.fs.ekey.framework.data.models.EKTracking;
import com.brivono.fs.trframework.BitConverter;
import com.brivono.fs.trframework.DKTracking;

import java.util.ArrayList;

import org.json.JSONObject;

import supra.framework.SPMetric;
import supra.framework.core.SPDate;

import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUJsonConvertible;
import uu.toolbox.core.UURandom;
import uu.toolbox.core.UUString;
import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUSql;
import uu.toolbox.data.UUSqlColumn;
import uu.toolbox.data.UUSqlTable;

/**
 * Fields marked UUSqlColumn are stored as table columns. The two lists, the tracking fields and
 * the live session objects below have no such mark, so the JSON and upload methods are the only
 * way they leave the object.
 */
@UUSqlTable
public class EKDeviceSessionSummary implements UUDataModel, UUJsonConvertible, Parcelable {

    @UUSqlColumn
    public EKDeviceAction action;
    @UUSqlColumn
    private EKDeviceCommChannelTransportType commChannelTransportType;
    @UUSqlColumn
    private EKDeviceCommChannelType commChannelType;
    /**
     * This list is owned by the object and never replaced. setCommandLog and fillFromJson refill
     * it in place, so any reference obtained from getCommandLog stays attached to this record.
     */
    @NonNull
    private final ArrayList<EKCommandLog> commandLog = new ArrayList<>();
    @UUSqlColumn
    public int cryptoVersionKOld;
    @UUSqlColumn
    public int cryptoVersionKSys;
    @UUSqlColumn
    private boolean debugEnabled;
    @UUSqlColumn
    public long endTime;
    @UUSqlColumn
    public int exitCode;
    @UUSqlColumn
    private short familyCode;
    @UUSqlColumn
    private boolean feedbackRequired;
    @UUSqlColumn
    public short firmwareVersion;
    @UUSqlColumn
    private EKFobDeviceType fobType;
    @UUSqlColumn
    public long keyTime;
    @UUSqlColumn
    private byte[] keyboxRawBatteryStatus;
    @UUSqlColumn
    private long keyboxSerialNumber;
    @UUSqlColumn
    private long keyboxSystemCode;
    @UUSqlColumn
    private long keyboxTime;
    @UUSqlColumn
    private EKDeviceType keyboxType;
    @UUSqlColumn
    public int lastCommand;
    @NonNull
    @UUSqlColumn
    public EKOpenShackleReason openShackleReason;
    @Nullable
    @UUSqlColumn
    public String openShackleReasonString;
    @NonNull
    @UUSqlColumn
    public EKOpenShackleReasonStringType openShackleReasonStringType;
    @UUSqlColumn
    private boolean pendingUpload;
    @UUSqlColumn
    public short productCode;
    /**
     * This field is mapped to the "rowid" column. A null value is the in-memory form of "no row
     * id": fillFromJson turns a stored -1 into null.
     */
    @UUSqlColumn(name = "rowid")
    private Long rowId;
    @UUSqlColumn
    private int showingsRead;
    /**
     * A fresh random UUID is given by the public constructor. deleteAllSql matches spmetric rows
     * to summaries through a group_id column.
     */
    @NonNull
    @UUSqlColumn
    private String groupId;
    @UUSqlColumn
    private long startTime;
    @UUSqlColumn
    public boolean cryptoRollAttempted;
    @UUSqlColumn
    public int cryptoRollError;
    /**
     * This list is owned and refilled the same way as commandLog. Its entries are looked up by
     * name in findMetric.
     */
    @NonNull
    private final ArrayList<SPMetric> metrics = new ArrayList<>();
    /**
     * Columns marked existsInVersion = 3 take part only in schema version 3 and later.
     * fillDataFields gives the client-detail fields below fixed or build-derived values.
     */
    @Nullable
    @UUSqlColumn(existsInVersion = 3)
    public String userSessionId;
    @Nullable
    @UUSqlColumn(existsInVersion = 3)
    private String phoneOSVersion;
    @Nullable
    @UUSqlColumn(existsInVersion = 3)
    private String appVersion;
    @Nullable
    @UUSqlColumn(existsInVersion = 3)
    private String watchOS;
    @Nullable
    @UUSqlColumn(existsInVersion = 3)
    private String watchHW;
    @Nullable
    @UUSqlColumn(existsInVersion = 3)
    private String triggeredFrom;
    @Nullable
    @UUSqlColumn(existsInVersion = 3)
    private String additionalNotes;

    /**
     * The four fields from here down are held only in memory. trackingRecordId is -1 after
     * clearStateForRestart, and otherwise holds the id taken from the last setTracking call.
     */
    private long trackingRecordId;
    private EKTrackingAction trackingAction;
    private EKTracking tracking;
    int rawKeyboxTimeZone = 0;
    /**
     * This holds values read from the device. fillDataFields copies family, product, firmware,
     * crypto versions, battery, serial, system code and timestamp from it into the column fields.
     */
    @NonNull
    final EKDeviceMemorySnapshot snapshot = new EKDeviceMemorySnapshot();
    /**
     * This is the device activity gathered during the session. Its size becomes showingsRead in
     * fillDataFields, for example 3 entries give showingsRead = 3.
     */
    public final ArrayList<EKDeviceActivity> activity = new ArrayList<>();
    @UUSqlColumn
    public double adjustedTicks;
    /**
     * Although marked NonNull, this field has no initializer or setter in this class.
     * fillDataFields calls it directly, so it must be set before that method runs.
     */
    @NonNull
    EKDeviceCommChannel commChannel;
    @Nullable
    EKError disconnectError;
    @Nullable
    EKError startSessionError;
    /**
     * fillDataFields reads the action, tracking action and open-shackle reason fields from this
     * object without a null check, so it must be set before end() or fillDataFields.
     */
    @Nullable
    EKDeviceSessionOptions startSessionOptions;

    @SuppressWarnings({"EqualsReplaceableByObjectsCall"})
    private void appendCountMetric(@NonNull JSONObject json, @NonNull Object key, @NonNull String metricName) {
        // If no metric carries this name, the key is left out of the JSON entirely rather than
        // written as zero.
        SPMetric metric = findMetric(metricName);
        if (null != metric) {
            UUJson.safePut(json, key, metric.getCount());
        }
    }

    @SuppressWarnings({"EqualsReplaceableByObjectsCall", "ConstantConditions"})
    private void appendDurationMetric(@NonNull JSONObject json, @NonNull Object key, @NonNull String metricName) {
        // This is the duration counterpart of appendCountMetric. An absent metric means the key is
        // omitted.
        SPMetric metric = findMetric(metricName);
        if (null != metric) {
            UUJson.safePut(json, key, metric.getDuration());
        }
    }

    @SuppressWarnings({"EqualsReplaceableByObjectsCall", "ConstantConditions"})
    private SPMetric findMetric(@NonNull String metricName) {

        // This is a linear scan in list order. When two metrics share a name, the first one wins,
        // and null means no match.
        for (SPMetric metric : metrics) {
            if (UUString.areEqual(metric.getName(), metricName)) {
                return metric;
            }
        }
        return null;
    }

    public void appendToCommandLog(@NonNull EKCommandLog.Type type, @NonNull byte[] raw) {
        // Each call appends one entry, so the log keeps the order in which commands and replies
        // were recorded.
        commandLog.add(new EKCommandLog(type, raw));
    }

    void clearStateForRestart() {
        // This resets the per-attempt result and tracking link while keeping the times, metrics
        // and logs. -1 is the same "no tracking record" value that getTrackingRecordId reports.
        exitCode = 0;
        tracking = null;
        trackingRecordId = -1;
    }

    public void end() {
        // endTime is stamped before the copy so the stored row and the metrics close at the same
        // moment. Metrics whose start time is 0 were never started and are skipped, so end() is
        // not called on them.
        endTime = System.currentTimeMillis();
        fillDataFields();
        for (SPMetric metric : metrics) {
            if (0 != metric.getStartTime()) {
                metric.end(false);
            }
        }
    }

    void fillDataFields() {
        // The channel type, transport type and fob type are all derived from the one commChannel.
        // Replacing the channel before this call changes all three.
        commChannelType = commChannel.getCommChannelType();
        commChannelTransportType = EKDeviceCommChannelTransportType.fromChannel(commChannel);
        fobType = EKFobDeviceType.fromChannel(commChannel);
        feedbackRequired = snapshot.isFeedbackRequired();

        familyCode = snapshot.familyCode;
        productCode = snapshot.productCode;
        firmwareVersion = snapshot.firmwareVersion;
        cryptoVersionKSys = snapshot.cryptoVersionKSys;
        cryptoVersionKOld = snapshot.cryptoVersionKOld;
        keyboxRawBatteryStatus = snapshot.rawBatteryStatus;
        keyboxSerialNumber = snapshot.serialNumber;
        keyboxSystemCode = snapshot.systemCode;
        keyboxTime = snapshot.timestamp;
        keyboxType = EKDeviceType.fromSnapshot(snapshot);
        // pendingUpload is marked true on every fill, so each ended session is flagged for upload.
        pendingUpload = true;
        showingsRead = activity.size();
        // These lines overwrite any action set earlier through setAction with the value from the
        // start options.
        trackingAction = startSessionOptions.getTrackingAction();
        action = startSessionOptions.getAction();
        openShackleReason = startSessionOptions.getOpenShackleReason();
        openShackleReasonStringType = startSessionOptions.getOpenShackleReasonStringType();
        openShackleReasonString = startSessionOptions.getOpenShackleReasonString();

        // The phone OS comes from the running device. The app version, watch fields, trigger
        // source and notes are fixed values.
        phoneOSVersion = Build.VERSION.RELEASE;
        appVersion = "5.2.6.300";
        watchOS = "";
        watchHW = "";
        triggeredFrom = "Phone";
        additionalNotes = "";
    }

    public void fillFromDKTracking(@NonNull DKTracking dkTracking, @NonNull EKTrackingAction action) {

        // Only battery, serial, system code, key timestamp and tracking action are replaced here.
        // All other fields keep their current values.
        this.keyboxRawBatteryStatus = dkTracking.getDeviceBatteryStatus();
        this.keyboxSerialNumber = dkTracking.getDeviceSerial();
        this.keyboxSystemCode = dkTracking.getDeviceSystemCode();
        this.keyboxTime = dkTracking.getKeyTimestamp();
        this.trackingAction = action;
    }

    @Override
    public void fillFromJson(@NonNull JSONObject json) {
        // -1 is both the fallback and the stored marker for "no row", so it is turned back into
        // null here to match what toJsonObject writes from a null rowId.
        rowId = UUJson.safeGetLong(json, JsonKey.ek_RowId, -1);
        if (rowId == -1) {
            rowId = null;
        }

        // These enums fall back to Unknown when the key is absent or unreadable. The open-shackle
        // reason and its string type, read further down, are given no fallback argument.
        commChannelTransportType = UUJson.safeGetEnum(EKDeviceCommChannelTransportType.class, json, JsonKey.CommChannelTransportType, EKDeviceCommChannelTransportType.Unknown);
        commChannelType = UUJson.safeGetEnum(EKDeviceCommChannelType.class, json, JsonKey.CommChannelType, EKDeviceCommChannelType.Unknown);
        debugEnabled = UUJson.safeGetBool(json, JsonKey.DebugEnabled);
        endTime = UUJson.safeGetLong(json, JsonKey.EndTime);
        exitCode = UUJson.safeGetInt(json, JsonKey.ExitCode);
        feedbackRequired = UUJson.safeGetBool(json, JsonKey.FeedbackRequired);
        action = UUJson.safeGetEnum(EKDeviceAction.class, json, JsonKey.KeyboxAction, EKDeviceAction.Unknown);
        // The int is narrowed to short, which keeps the low 16 bits. For example, 70000 becomes
        // 4464, because 70000 - 65536 = 4464.
        familyCode = (short) UUJson.safeGetInt(json, JsonKey.FamilyCode);
        productCode = (short) UUJson.safeGetInt(json, JsonKey.ProductCode);
        firmwareVersion = (short) UUJson.safeGetInt(json, JsonKey.FirmwareVersion);
        cryptoVersionKSys = UUJson.safeGetInt(json, JsonKey.CryptoVersionKSys);
        cryptoVersionKOld = UUJson.safeGetInt(json, JsonKey.CryptoVersionKOld);
        // This reads the battery bytes back from Base64, which matches the encoding toJsonObject
        // uses for this key.
        keyboxRawBatteryStatus = UUJson.safeGetDataFromBase64String(json, JsonKey.KeyboxRawBatteryStatus);
        keyboxSerialNumber = UUJson.safeGetLong(json, JsonKey.KeyboxSerialNumber);
        keyboxSystemCode = UUJson.safeGetLong(json, JsonKey.KeyboxSystemCode);
        keyboxTime = UUJson.safeGetLong(json, JsonKey.KeyboxTime);
        keyboxType = UUJson.safeGetEnum(EKDeviceType.class, json, JsonKey.KeyboxType, EKDeviceType.Unknown);
        pendingUpload = UUJson.safeGetBool(json, JsonKey.ek_PendingUpload);
        openShackleReason = UUJson.safeGetEnum(EKOpenShackleReason.class, json, JsonKey.ReleaseShackleReason);
        openShackleReasonStringType = UUJson.safeGetEnum(EKOpenShackleReasonStringType.class, json, JsonKey.ReleaseShackleReasonStringType);
        openShackleReasonString = UUJson.safeGetString(json, JsonKey.RelaseShackleReasonString);
        showingsRead = UUJson.safeGetInt(json, JsonKey.ShowingsRead);
        startTime = UUJson.safeGetLong(json, JsonKey.StartTime);
        lastCommand = UUJson.safeGetInt(json, JsonKey.LastCommand);
        adjustedTicks = UUJson.safeGetDouble(json, JsonKey.TicksAdjusted);
        keyTime = UUJson.safeGetLong(json, JsonKey.KeyTime);
        cryptoRollAttempted = UUJson.safeGetBool(json, JsonKey.CryptoRollAtempted);
        cryptoRollError = UUJson.safeGetInt(json, JsonKey.CryptoRollError);
        fobType = UUJson.safeGetEnum(EKFobDeviceType.class, json, JsonKey.FobType, EKFobDeviceType.Unknown);
        groupId = UUJson.safeGetString(json, JsonKey.ek_GroupId);

        userSessionId = UUJson.safeGetString(json, JsonKey.UserSessionId);
        phoneOSVersion = UUJson.safeGetString(json, JsonKey.PhoneOSVersion);
        appVersion = UUJson.safeGetString(json, JsonKey.AppVersion);
        watchOS = UUJson.safeGetString(json, JsonKey.WatchOS);
        watchHW = UUJson.safeGetString(json, JsonKey.WatchHW);
        triggeredFrom = UUJson.safeGetString(json, JsonKey.TriggeredFrom);
        additionalNotes = UUJson.safeGetString(json, JsonKey.AdditionalNotes);

        // The list is cleared first so that a missing or null array leaves it empty rather than
        // holding entries from a previous fill.
        commandLog.clear();
        ArrayList<EKCommandLog> commandList = UUJson.safeGetArrayOfObjects(EKCommandLog.class, json, JsonKey.CommandLog);
        if (null != commandList) {
            commandLog.addAll(commandList);
        }

        // Metrics follow the same clear-then-add rule as the command log. The JSON fully replaces
        // the in-memory list.
        metrics.clear();
        ArrayList<SPMetric> metricLlist = UUJson.safeGetArrayOfObjects(SPMetric.class, json, JsonKey.Metrics);
        if (null != metricLlist) {
            metrics.addAll(metricLlist);
        }
    }

    public EKDeviceAction getAction() {
        return action;
    }

    public int getBatteryPercent() {
        // The percentage is derived from the byte at offset 0 of the raw battery status, so it
        // depends on that array having been filled.
        return BitConverter.getBCD8(keyboxRawBatteryStatus, 0);
    }

    @NonNull
    public EKDeviceCommChannelTransportType getCommChannelTransportType() {
        return commChannelTransportType;
    }

    @NonNull
    public EKDeviceCommChannelType getCommChannelType() {
        return commChannelType;
    }

    @NonNull
    public ArrayList<EKCommandLog> getCommandLog() {
        // This returns the live list, not a copy. Adding to or clearing the result changes this
        // record.
        return commandLog;
    }

    public int getCryptoVersionKOld() {
        return cryptoVersionKOld;
    }

    public int getCryptoVersionKSys() {
        return cryptoVersionKSys;
    }

    public long getDeviceSerialNumber() {
        return keyboxSerialNumber;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getExitCode() {
        return exitCode;
    }

    public short getFamilyCode() {
        return familyCode;
    }

    public short getFirmwareVersion() {
        return firmwareVersion;
    }

    public EKFobDeviceType getFobType() {
        return fobType;
    }

    @NonNull
    public String getGroupId() {
        return groupId;
    }

    public byte[] getKeyboxRawBatteryStatus() {
        return keyboxRawBatteryStatus;
    }

    public long getKeyboxSystemCode() {
        return keyboxSystemCode;
    }

    public long getKeyboxTime() {
        return keyboxTime;
    }

    public EKDeviceType getKeyboxType() {
        return keyboxType;
    }

    @NonNull
    public ArrayList<SPMetric> getMetrics() {
        // This is also the live list. Metrics added here are the ones findMetric and end() will
        // see.
        return metrics;
    }

    public short getProductCode() {
        return productCode;
    }

    public Long getRowId() {
        return rowId;
    }

    public long getStartTime() {
        return startTime;
    }

    @Nullable
    public EKTracking getTracking() {
        return tracking;
    }

    @NonNull
    public EKTrackingAction getTrackingAction() {
        return trackingAction;
    }

    public long getTrackingRecordId() {
        return trackingRecordId;
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    public boolean isFeedbackRequired() {
        return feedbackRequired;
    }

    /**
     * A new empty list is returned on each call, so callers may change the result freely.
     */
    ArrayList<String> restartSessionErrorCodes() {

        return new ArrayList<>();
    }

    public void setAction(EKDeviceAction action) {
        this.action = action;
    }

    public void setCommandLog(@NonNull ArrayList<EKCommandLog> commandLog) {
        // The elements are copied into the owned list. Because the clear runs first, passing this
        // object's own list from getCommandLog leaves it empty.
        this.commandLog.clear();
        this.commandLog.addAll(commandLog);
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public void setDeviceSerialNumber(long serialNumber) {
        this.keyboxSerialNumber = serialNumber;
    }

    public void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }

    public void setMetrics(@NonNull ArrayList<SPMetric> metrics) {
        // This follows the same clear-then-copy rule as setCommandLog, including the case where
        // the list passed in is this object's own.
        this.metrics.clear();
        this.metrics.addAll(metrics);
    }

    public void setTracking(EKTracking tracking) {
        // tracking must not be null, because its id is read at once. The id is cached so
        // getTrackingRecordId still works after the reference is dropped.
        this.tracking = tracking;
        trackingRecordId = tracking.getId();
    }

    @Override
    @NonNull
    public JSONObject toJsonObject() {
        // This is the full stored form. Each key written here is read back by fillFromJson, times
        // stay raw millisecond longs, and both lists are written as arrays.
        JSONObject dataJson = new JSONObject();

        UUJson.safePut(dataJson, JsonKey.ek_RowId, rowId);
        UUJson.safePut(dataJson, JsonKey.CommChannelTransportType, commChannelTransportType);
        UUJson.safePut(dataJson, JsonKey.CommChannelType, commChannelType);
        UUJson.safePut(dataJson, JsonKey.DebugEnabled, debugEnabled);
        UUJson.safePut(dataJson, JsonKey.EndTime, endTime);
        UUJson.safePut(dataJson, JsonKey.ExitCode, exitCode);
        UUJson.safePut(dataJson, JsonKey.FeedbackRequired, feedbackRequired);
        UUJson.safePut(dataJson, JsonKey.KeyboxAction, action);
        UUJson.safePut(dataJson, JsonKey.FamilyCode, familyCode);
        UUJson.safePut(dataJson, JsonKey.ProductCode, productCode);
        UUJson.safePut(dataJson, JsonKey.FirmwareVersion, firmwareVersion);
        UUJson.safePut(dataJson, JsonKey.CryptoVersionKSys, cryptoVersionKSys);
        UUJson.safePut(dataJson, JsonKey.CryptoVersionKOld, cryptoVersionKOld);
        // The battery bytes are written as Base64 here, while the upload form writes the same
        // bytes as hex.
        UUJson.safePut(dataJson, JsonKey.KeyboxRawBatteryStatus, UUString.byteToBase64String(keyboxRawBatteryStatus));
        UUJson.safePut(dataJson, JsonKey.KeyboxSerialNumber, keyboxSerialNumber);
        UUJson.safePut(dataJson, JsonKey.KeyboxSystemCode, keyboxSystemCode);
        UUJson.safePut(dataJson, JsonKey.KeyboxTime, keyboxTime);
        UUJson.safePut(dataJson, JsonKey.KeyboxType, keyboxType);
        UUJson.safePut(dataJson, JsonKey.ek_PendingUpload, pendingUpload);
        UUJson.safePut(dataJson, JsonKey.ReleaseShackleReason, openShackleReason);
        UUJson.safePut(dataJson, JsonKey.ReleaseShackleReasonStringType, openShackleReasonStringType);
        UUJson.safePut(dataJson, JsonKey.RelaseShackleReasonString, openShackleReasonString);
        UUJson.safePut(dataJson, JsonKey.ShowingsRead, showingsRead);
        UUJson.safePut(dataJson, JsonKey.StartTime, startTime);
        UUJson.safePut(dataJson, JsonKey.LastCommand, lastCommand);
        UUJson.safePut(dataJson, JsonKey.TicksAdjusted, adjustedTicks);
        UUJson.safePut(dataJson, JsonKey.KeyTime, keyTime);
        UUJson.safePut(dataJson, JsonKey.CryptoRollAtempted, cryptoRollAttempted);
        UUJson.safePut(dataJson, JsonKey.CryptoRollError, cryptoRollError);
        UUJson.safePut(dataJson, JsonKey.FobType, fobType);
        UUJson.safePutArray(dataJson, JsonKey.CommandLog, commandLog);
        UUJson.safePutArray(dataJson, JsonKey.Metrics, metrics);
        UUJson.safePut(dataJson, JsonKey.ek_GroupId, groupId);

        UUJson.safePut(dataJson, JsonKey.UserSessionId, userSessionId);
        UUJson.safePut(dataJson, JsonKey.PhoneOSVersion, phoneOSVersion);
        UUJson.safePut(dataJson, JsonKey.AppVersion, appVersion);
        UUJson.safePut(dataJson, JsonKey.WatchOS, watchOS);
        UUJson.safePut(dataJson, JsonKey.WatchHW, watchHW);
        UUJson.safePut(dataJson, JsonKey.TriggeredFrom, triggeredFrom);
        UUJson.safePut(dataJson, JsonKey.AdditionalNotes, additionalNotes);

        return dataJson;
    }

    @NonNull
    public JSONObject toServerUploadJsonObject() {
        // The upload form leaves out the row id, pendingUpload, the group id and both arrays. It
        // formats times as date strings and adds phone details and selected metrics as flat keys.
        JSONObject json = new JSONObject();

        UUJson.safePut(json, JsonKey.CommChannelTransportType, commChannelTransportType);
        UUJson.safePut(json, JsonKey.CommChannelType, commChannelType);
        UUJson.safePut(json, JsonKey.DebugEnabled, debugEnabled);
        // Start and end times use the server date format, while keyboxTime and keyTime below use
        // the compact format.
        UUJson.safePut(json, JsonKey.EndTime, SPDate.formatServerDate(endTime));
        UUJson.safePut(json, JsonKey.ExitCode, exitCode);
        UUJson.safePut(json, JsonKey.FeedbackRequired, feedbackRequired);
        UUJson.safePut(json, JsonKey.KeyboxAction, action);
        UUJson.safePut(json, JsonKey.FamilyCode, familyCode);
        UUJson.safePut(json, JsonKey.ProductCode, productCode);
        UUJson.safePut(json, JsonKey.FirmwareVersion, firmwareVersion);
        UUJson.safePut(json, JsonKey.CryptoVersionKSys, cryptoVersionKSys);
        UUJson.safePut(json, JsonKey.CryptoVersionKOld, cryptoVersionKOld);
        UUJson.safePut(json, JsonKey.KeyboxRawBatteryStatus, UUString.byteToHex(keyboxRawBatteryStatus));
        UUJson.safePut(json, JsonKey.KeyboxSerialNumber, keyboxSerialNumber);
        UUJson.safePut(json, JsonKey.KeyboxSystemCode, keyboxSystemCode);

        UUJson.safePut(json, JsonKey.KeyboxTime, SPDate.formatCompactDate(keyboxTime));
        UUJson.safePut(json, JsonKey.KeyboxType, keyboxType);
        UUJson.safePut(json, JsonKey.ReleaseShackleReason, openShackleReason);
        UUJson.safePut(json, JsonKey.ReleaseShackleReasonStringType, openShackleReasonStringType);
        UUJson.safePut(json, JsonKey.RelaseShackleReasonString, openShackleReasonString);
        UUJson.safePut(json, JsonKey.ShowingsRead, showingsRead);
        UUJson.safePut(json, JsonKey.StartTime, SPDate.formatServerDate(startTime));
        UUJson.safePut(json, JsonKey.LastCommand, lastCommand);
        UUJson.safePut(json, JsonKey.TicksAdjusted, adjustedTicks);
        UUJson.safePut(json, JsonKey.KeyTime, SPDate.formatCompactDate(keyTime));
        UUJson.safePut(json, JsonKey.CryptoRollAtempted, cryptoRollAttempted);
        UUJson.safePut(json, JsonKey.CryptoRollError, cryptoRollError);
        UUJson.safePut(json, JsonKey.FobType, fobType);
        UUJson.safePut(json, JsonKey.UserSessionId, userSessionId);
        UUJson.safePut(json, JsonKey.PhoneFamily, "Android");
        // The model is cut to at most 16 characters and the manufacturer to at most 10.
        UUJson.safePut(json, JsonKey.PhoneModel, UUString.truncateString(Build.MODEL, 16));
        UUJson.safePut(json, JsonKey.PhoneMfg, UUString.truncateString(Build.MANUFACTURER, 10));
        UUJson.safePut(json, JsonKey.PhoneOSVersion, phoneOSVersion);
        UUJson.safePut(json, JsonKey.AppVersion, appVersion);
        UUJson.safePut(json, JsonKey.WatchOS, watchOS);
        UUJson.safePut(json, JsonKey.WatchHW, watchHW);
        UUJson.safePut(json, JsonKey.TriggeredFrom, triggeredFrom);
        UUJson.safePut(json, JsonKey.AdditionalNotes, additionalNotes);

        // Each metric is looked up by its literal name. A metric that was never recorded under
        // that exact name produces no key, so renaming a metric elsewhere drops it from uploads.
        appendDurationMetric(json, JsonKey.DiscoveryTime, "discoveryTime");
        appendDurationMetric(json, JsonKey.OverallTime, "overallTime");
        appendDurationMetric(json, JsonKey.ConnectTime, "connectTime");
        appendDurationMetric(json, JsonKey.DisconnectTime, "disconnectTime");
        appendCountMetric(json, JsonKey.ConnectAttempts, "connectAttempts");
        appendDurationMetric(json, JsonKey.ServiceDiscoveryTime, "serviceDiscoveryTime");
        appendCountMetric(json, JsonKey.ServiceDiscoveryAttempts, "serviceDiscoveryAttempts");
        appendCountMetric(json, JsonKey.TxTotalPackets, "txTotalPackets");
        appendCountMetric(json, JsonKey.RxTotalPackets, "rxTotalPackets");
        appendDurationMetric(json, JsonKey.FirstCommandTime, "firstCommandTime");
        appendDurationMetric(json, JsonKey.UnpairingTime, "unpairingTime");
        appendDurationMetric(json, JsonKey.PairingTime, "pairingTime");
        appendCountMetric(json, JsonKey.UnpairingAttempts, "unpairingAttempts");
        appendCountMetric(json, JsonKey.PairingAttempts, "pairingAttempts");
        appendCountMetric(json, JsonKey.TxRetryPackets, "txRetryPackets");
        appendCountMetric(json, JsonKey.TxMissedPacketRequestCount, "txMissedPacketRequestCount");
        appendCountMetric(json, JsonKey.RxMissedPacketRequestCount, "rxMissedPacketRequestCount");

        return json;
    }

    // Parcelable ---

    public EKDeviceSessionSummary() {
        // Only this constructor sets startTime and a new groupId. The Parcel constructor starts
        // from field defaults plus whatever the parcel data fills in.
        startTime = System.currentTimeMillis();
        cryptoRollAttempted = false;
        cryptoRollError = 0;
        groupId = UURandom.randomUuidString();
    }

    @Override
    public int describeContents() {
        // 0 declares that the parcel holds no special objects such as file descriptors.
        return 0;
    }

    private EKDeviceSessionSummary(Parcel in) {
        // Reading must mirror writeToParcel, so both sides go through the JSON parcel helpers and
        // carry the same fields.
        fillJsonFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writing delegates to the JSON helper, so a field left out of toJsonObject is also left
        // out of the parcel.
        writeJsonToParcel(dest, flags);
    }

    public static final Parcelable.Creator<EKDeviceSessionSummary> CREATOR = new Parcelable.Creator<EKDeviceSessionSummary>() {
        @Override
        public EKDeviceSessionSummary createFromParcel(Parcel in) {
            return new EKDeviceSessionSummary(in);
        }

        @Override
        public EKDeviceSessionSummary[] newArray(int size) {
            return new EKDeviceSessionSummary[size];
        }
    };

    /**
     * Each constant is shared by the writer and the reader for one field. Changing a constant
     * therefore affects stored JSON, parcels and upload keys together.
     */
    private enum JsonKey {
        CommChannelTransportType,
        CommChannelType,
        FobType,

        DebugEnabled,
        EndTime,
        ExitCode,
        KeyboxAction,
        FamilyCode,
        ProductCode,
        FirmwareVersion,
        CryptoVersionKSys,
        CryptoVersionKOld,
        KeyboxRawBatteryStatus,
        KeyboxSerialNumber,
        KeyboxSystemCode,
        KeyboxTime,
        KeyboxType,
        ShowingsRead,
        StartTime,
        TicksAdjusted,
        FeedbackRequired,
        ReleaseShackleReason,
        ReleaseShackleReasonStringType,
        RelaseShackleReasonString,
        CryptoRollAtempted,
        CryptoRollError,

        LastCommand,
        KeyTime,
        CommandLog,
        Metrics,
        UserSessionId,
        PhoneFamily,
        PhoneModel,
        PhoneOSVersion,
        AppVersion,
        PhoneMfg,
        WatchOS,
        WatchHW,

        ek_RowId,
        ek_PendingUpload,
        ek_GroupId,
        DiscoveryTime,
        OverallTime,
        ConnectTime,
        DisconnectTime,
        ConnectAttempts,
        ServiceDiscoveryTime,
        ServiceDiscoveryAttempts,
        TxTotalPackets,
        RxTotalPackets,
        FirstCommandTime,
        UnpairingTime,
        PairingTime,
        UnpairingAttempts,
        PairingAttempts,
        TxRetryPackets,
        TxMissedPacketRequestCount,
        RxMissedPacketRequestCount,
        TriggeredFrom,
        AdditionalNotes
    }

    // Sql ---

    public static class Sql {

        /**
         * The rename must come first because the new table takes the original name, and the copy
         * must run before the old table is dropped. A worked example: table T becomes T_old_v2, a
         * new T is created for the version, every column except rowid is copied, and T_old_v2 is
         * dropped.
         */
        @NonNull
        public static ArrayList<String> buildRowIdFixSql(int version) {
            ArrayList<String> sqlList = new ArrayList<>();
            UUDataModel model = new EKDeviceSessionSummary();

            String tableName = model.getTableName();
            String tableName_old = tableName + "_old_v2";
            sqlList.add(UUSql.buildRenameTableSql(tableName, tableName_old));
            sqlList.add(UUSql.buildCreateSql(model, version));

            String[] columnList = UUSql.getColumnNames(model, version);
            ArrayList<String> whereNullList = new ArrayList<>();
            ArrayList<String> columnList2 = new ArrayList<>();
            for (String columnName : columnList) {
                // rowid is left out of the copied columns, so the new table assigns row ids itself
                // rather than keeping the old ones.
                if (!UUString.areEqual(columnName, "rowid")) {
                    columnList2.add(columnName);
                }
            }

            sqlList.add(UUSql.buildSelectIntoTableCopy(tableName_old, tableName, columnList2.toArray(new String[0])));
            sqlList.add(UUSql.buildDropTableSql(tableName_old));

            return sqlList;
        }

        @NonNull
        public static ArrayList<String> deleteAllSql() {
            ArrayList<String> sqlList = new ArrayList<>();

            // This statement must run before the summaries are deleted, because its subquery reads
            // group_id from the summary table. Reversed, the subquery would find no rows and the
            // metric rows would remain.
            String sql1 = "DELETE FROM spmetric WHERE group_id IN (SELECT group_id FROM ekdevice_session_summary);";
            sqlList.add(sql1);

            // Every command log row is removed, not only those linked to summaries.
            String sql2 = "DELETE FROM ekcommand_log;";
            sqlList.add(sql2);

            String sql3 = "DELETE FROM ekdevice_session_summary;";
            sqlList.add(sql3);

            return sqlList;
        }
    }
}
