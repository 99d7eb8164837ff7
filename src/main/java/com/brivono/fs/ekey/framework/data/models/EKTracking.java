/*
 * Holds one tracking record of a device operation in the ektracking table. A record carries key
 * and device serial numbers, compact timestamps, an operation code and reason, raw battery bytes
 * and an optional location. Two JSON forms exist: toJsonObject and fillFromJson round-trip the
 * stored values, with battery bytes as hex and timestamps as raw compact numbers.
 * toServerUploadJsonObject instead formats timestamps with SPDate, writes the operation code as
 * hex and replaces the battery bytes with a level. Both forms place operationReasonString under
 * ListingId or PartialListingAddress depending on operationReasonStringType, and the nested Sql
 * class builds the WHERE clause that selects rows still pending.
 */
package com.brivono.fs.ekey.framework.data.models;

import android.location.Location;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.framework.device.EKOpenShackleReasonStringType;
import com.brivono.fs.trframework.BitConverter;

import java.util.Locale;

import org.json.JSONObject;

import supra.framework.core.SPDate;

import uu.toolbox.core.UUInteger;
import uu.toolbox.core.UUJson;
import uu.toolbox.core.UUJsonConvertible;
import uu.toolbox.core.UUString;
import uu.toolbox.data.UUDataModel;
import uu.toolbox.data.UUSqlColumn;
import uu.toolbox.data.UUSqlTable;

@UUSqlTable(tableName = EKTracking.TABLE_NAME)
public class EKTracking implements UUDataModel, UUJsonConvertible {

    public static final String TABLE_NAME = "ektracking";

    /**
     * Shared by the column annotation on dataAtTheDoorListingId and by the pending-row SQL, so
     * both name the same column.
     */
    public static final String DATA_AT_THE_DOOR_LISTING_ID_COLUMN = "data_at_the_door_listing_id";

    /**
     * Autoincrement primary key; a new instance starts with null here, and no JSON form reads or
     * writes it.
     */
    @UUSqlColumn(type = UUSqlColumn.Type.INTEGER_PRIMARY_KEY_AUTOINCREMENT)
    private Long id = null;

    @UUSqlColumn
    private Long keySerialNumber;
    @UUSqlColumn
    private Long deviceSerialNumber;
    @UUSqlColumn
    private Long deviceTimestamp;
    @UUSqlColumn
    private Integer operationCode;
    /**
     * Present from schema version 4 on; operationReasonStringType below appears at version 3.
     */
    @UUSqlColumn(existsInVersion = 4)
    private Long programmingRequestId;
    @UUSqlColumn
    private String downloadType;
    @UUSqlColumn
    private Long keyTimestamp;
    /**
     * Raw status bytes; the stored JSON form carries them as a hex string, while the upload form
     * replaces them with a level from formatBatteryLevelForUpload.
     */
    @UUSqlColumn
    private byte[] deviceBatteryStatus;
    @UUSqlColumn
    private String operationReason;
    @UUSqlColumn(existsInVersion = 3)
    private Integer operationReasonStringType;
    /**
     * Holds either a listing number or a partial address; operationReasonStringType decides which
     * key it uses in every JSON read and write.
     */
    @UUSqlColumn
    private String operationReasonString;
    @UUSqlColumn(name = DATA_AT_THE_DOOR_LISTING_ID_COLUMN)
    private String dataAtTheDoorListingId;
    @UUSqlColumn
    private Integer cryptoRollVersion;
    @UUSqlColumn
    private Double latitude;
    @UUSqlColumn
    private Double longitude;
    @UUSqlColumn
    private Long locationTimestamp;
    @UUSqlColumn
    private Double locationAccuracy;
    @UUSqlColumn
    private Long deviceSystemCode;

    @Override
    public void fillFromJson(@NonNull JSONObject jsonObject) {
        // Several JSON keys differ from the field names: KeyboxSerialNumber feeds
        // deviceSerialNumber, CompactTrandate feeds deviceTimestamp and CompactKeyDatetime feeds
        // keyTimestamp.
        this.keySerialNumber = UUJson.safeGetLong(jsonObject, TrackingJsonKey.KeySerialNumber);
        this.deviceSerialNumber = UUJson.safeGetLong(jsonObject, TrackingJsonKey.KeyboxSerialNumber);
        this.deviceTimestamp = UUJson.safeGetLong(jsonObject, TrackingJsonKey.CompactTrandate);
        this.deviceSystemCode = UUJson.safeGetLong(jsonObject, TrackingJsonKey.DeviceSystemCode);
        this.operationCode = UUJson.safeGetInt(jsonObject, TrackingJsonKey.OperationCode);
        this.programmingRequestId = UUJson.safeGetLong(jsonObject, TrackingJsonKey.ProgrammingRequestId);
        this.downloadType = UUJson.safeGetString(jsonObject, TrackingJsonKey.DownloadType);
        this.keyTimestamp = UUJson.safeGetLong(jsonObject, TrackingJsonKey.CompactKeyDatetime);
        // The hex string written by toJsonObject is turned back into the raw bytes here.
        this.deviceBatteryStatus = UUString.hexToByte(UUJson.safeGetString(jsonObject, TrackingJsonKey.RawBatteryStatus));
        this.operationReason = UUJson.safeGetString(jsonObject, TrackingJsonKey.OperationReason);
        this.operationReasonStringType = UUJson.safeGetIntObject(jsonObject, TrackingJsonKey.OperationReasonStringType);
        // A type equal to MlsNumber's ordinal reads the string from ListingId; any other value
        // reads PartialListingAddress, matching how toJsonObject writes it, so a round trip keeps
        // the string.
        if (UUInteger.areEqual(this.operationReasonStringType, EKOpenShackleReasonStringType.MlsNumber.ordinal())) {
            this.operationReasonString = UUJson.safeGetString(jsonObject, TrackingJsonKey.ListingId);
        }
        else {
            this.operationReasonString = UUJson.safeGetString(jsonObject, TrackingJsonKey.PartialListingAddress);
        }
        this.dataAtTheDoorListingId = UUJson.safeGetString(jsonObject, TrackingJsonKey.DataAtTheDoorListingID);
        this.cryptoRollVersion = UUJson.safeGetInt(jsonObject, TrackingJsonKey.CryptoRollVersion);
        // Location fields are assigned only when a GPS object is present; without one they keep
        // whatever values the instance already had.
        final JSONObject gpsJson = UUJson.safeGetJsonObject(jsonObject, TrackingJsonKey.GPS);
        if (gpsJson != null) {
            this.latitude = UUJson.safeGetDouble(gpsJson, TrackingJsonKey.Latitude);
            this.longitude = UUJson.safeGetDouble(gpsJson, TrackingJsonKey.Longitude);
            this.locationAccuracy = UUJson.safeGetDouble(gpsJson, TrackingJsonKey.Accuracy);
            this.locationTimestamp = UUJson.safeGetLong(gpsJson, TrackingJsonKey.CompactDatetime);
        }
    }

    public Integer getCryptoRollVersion() {
        return cryptoRollVersion;
    }

    public String getDataAtTheDoorListingId() {
        return dataAtTheDoorListingId;
    }

    public byte[] getDeviceBatteryStatus() {
        return deviceBatteryStatus;
    }

    public Long getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    public Long getDeviceSystemCode() {
        return deviceSystemCode;
    }

    public Long getDeviceTimestamp() {
        return deviceTimestamp;
    }

    public String getDownloadType() {
        return downloadType;
    }

    public Long getId() {
        return id;
    }

    public Long getKeySerialNumber() {
        return keySerialNumber;
    }

    public Long getKeyTimestamp() {
        return keyTimestamp;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLocationAccuracy() {
        return locationAccuracy;
    }

    public Long getLocationTimestamp() {
        return locationTimestamp;
    }

    public Double getLongitude() {
        return longitude;
    }

    public Integer getOperationCode() {
        return operationCode;
    }

    public String getOperationReason() {
        return operationReason;
    }

    public String getOperationReasonString() {
        return operationReasonString;
    }

    public Integer getOperationReasonStringType() {
        return operationReasonStringType;
    }

    public Long getProgrammingRequestId() {
        return programmingRequestId;
    }

    public void setCryptoRollVersion(Integer cryptoRollVersion) {
        this.cryptoRollVersion = cryptoRollVersion;
    }

    public void setDataAtTheDoorListingId(String dataAtTheDoorListingId) {
        this.dataAtTheDoorListingId = dataAtTheDoorListingId;
    }

    public void setDeviceBatteryStatus(byte[] deviceBatteryStatus) {
        this.deviceBatteryStatus = deviceBatteryStatus;
    }

    public void setDeviceSerialNumber(Long deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    public void setDeviceSystemCode(Long deviceSystemCode) {
        this.deviceSystemCode = deviceSystemCode;
    }

    public void setDeviceTimestamp(Long deviceTimestamp) {
        this.deviceTimestamp = deviceTimestamp;
    }

    /**
     * Stores the enum's letter, T or B, which is what the download_type column holds and what the
     * pending-row SQL compares against.
     */
    public void setDownloadType(@NonNull DownloadType downloadType) {
        this.downloadType = downloadType.rawValue();
    }

    public void setKeySerialNumber(Long keySerialNumber) {
        this.keySerialNumber = keySerialNumber;
    }

    public void setKeyTimestamp(Long keyTimestamp) {
        this.keyTimestamp = keyTimestamp;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    /**
     * A null location changes nothing. The float accuracy is widened to double, and the fix time
     * in epoch milliseconds goes through SPDate.convertToCompactLocal to fill locationTimestamp.
     */
    public void setLocation(Location location) {
        if (location != null) {
            setLatitude(location.getLatitude());
            setLongitude(location.getLongitude());
            setLocationAccuracy((double) location.getAccuracy());
            setLocationTimestamp(SPDate.convertToCompactLocal(location.getTime()));
        }
    }

    public void setLocationAccuracy(Double locationAccuracy) {
        this.locationAccuracy = locationAccuracy;
    }

    public void setLocationTimestamp(Long locationTime) {
        this.locationTimestamp = locationTime;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setOperationCode(Integer operationCode) {
        this.operationCode = operationCode;
    }

    public void setOperationReason(String operationReason) {
        this.operationReason = operationReason;
    }

    public void setOperationReasonString(String operationReasonString) {
        this.operationReasonString = operationReasonString;
    }

    public void setOperationReasonStringType(Integer operationReasonStringType) {
        this.operationReasonStringType = operationReasonStringType;
    }

    /**
     * Sets programmingRequestId; the primitive parameter means it cannot put the field back to
     * null.
     */
    public void setRemoteProgrammingRefId(long programmingRequestId) {
        this.programmingRequestId = programmingRequestId;
    }

    @Override
    @NonNull
    public JSONObject toJsonObject() {
        JSONObject result = new JSONObject();
        UUJson.safePut(result, TrackingJsonKey.KeySerialNumber, keySerialNumber);
        UUJson.safePut(result, TrackingJsonKey.KeyboxSerialNumber, deviceSerialNumber);
        UUJson.safePut(result, TrackingJsonKey.CompactTrandate, deviceTimestamp);
        UUJson.safePut(result, TrackingJsonKey.OperationCode, operationCode);
        UUJson.safePut(result, TrackingJsonKey.ProgrammingRequestId, programmingRequestId);
        UUJson.safePut(result, TrackingJsonKey.DownloadType, downloadType);
        UUJson.safePut(result, TrackingJsonKey.CompactKeyDatetime, keyTimestamp);
        UUJson.safePut(result, TrackingJsonKey.OperationReason, operationReason);
        UUJson.safePut(result, TrackingJsonKey.OperationReasonStringType, operationReasonStringType);
        if (UUInteger.areEqual(this.operationReasonStringType, EKOpenShackleReasonStringType.MlsNumber.ordinal())) {
            UUJson.safePut(result, TrackingJsonKey.ListingId, operationReasonString);
        }
        else {
            UUJson.safePut(result, TrackingJsonKey.PartialListingAddress, operationReasonString);
        }
        UUJson.safePut(result, TrackingJsonKey.DataAtTheDoorListingID, dataAtTheDoorListingId);
        UUJson.safePut(result, TrackingJsonKey.CryptoRollVersion, cryptoRollVersion);
        // The GPS object is written only when all four location values are set, so a partial
        // location is left out and a later fillFromJson will not restore any of it.
        if (this.latitude != null && this.longitude != null && this.locationAccuracy != null && this.locationTimestamp != null) {
            JSONObject gpsJson = new JSONObject();
            UUJson.safePut(gpsJson, TrackingJsonKey.Latitude, latitude);
            UUJson.safePut(gpsJson, TrackingJsonKey.Longitude, longitude);
            UUJson.safePut(gpsJson, TrackingJsonKey.CompactDatetime, this.locationTimestamp);
            UUJson.safePut(gpsJson, TrackingJsonKey.Accuracy, locationAccuracy);
            UUJson.safePut(result, TrackingJsonKey.GPS, gpsJson);
        }
        UUJson.safePut(result, TrackingJsonKey.DeviceSystemCode, deviceSystemCode);
        // Written as hex so that fillFromJson can rebuild the exact bytes.
        UUJson.safePut(result, TrackingJsonKey.RawBatteryStatus, UUString.byteToHex(deviceBatteryStatus));
        return result;
    }

    /**
     * Unlike toJsonObject, it omits operationReasonStringType, DeviceSystemCode and
     * RawBatteryStatus, sends DeviceBatteryLevel instead, and formats each compact timestamp with
     * SPDate.formatCompactDate.
     */
    @NonNull
    public JSONObject toServerUploadJsonObject() {
        JSONObject result = new JSONObject();
        UUJson.safePut(result, TrackingJsonKey.KeySerialNumber, keySerialNumber);
        UUJson.safePut(result, TrackingJsonKey.KeyboxSerialNumber, deviceSerialNumber);
        UUJson.safePut(result, TrackingJsonKey.CompactTrandate, SPDate.formatCompactDate(deviceTimestamp));
        UUJson.safePut(result, TrackingJsonKey.OperationCode, formatOperationCodeForUpload());
        // A null id is replaced in the field itself, not just in the output, so after this call
        // the instance, any later save and toJsonObject all carry 0.
        if (programmingRequestId == null) {
            programmingRequestId = 0L;
        }
        UUJson.safePut(result, TrackingJsonKey.ProgrammingRequestId, programmingRequestId);
        UUJson.safePut(result, TrackingJsonKey.DownloadType, downloadType);
        UUJson.safePut(result, TrackingJsonKey.CompactKeyDatetime, SPDate.formatCompactDate(keyTimestamp));
        UUJson.safePut(result, TrackingJsonKey.DeviceBatteryLevel, formatBatteryLevelForUpload());
        UUJson.safePut(result, TrackingJsonKey.OperationReason, operationReason);
        if (UUInteger.areEqual(this.operationReasonStringType, EKOpenShackleReasonStringType.MlsNumber.ordinal())) {
            UUJson.safePut(result, TrackingJsonKey.ListingId, operationReasonString);
        }
        else {
            UUJson.safePut(result, TrackingJsonKey.PartialListingAddress, operationReasonString);
        }
        UUJson.safePut(result, TrackingJsonKey.DataAtTheDoorListingID, dataAtTheDoorListingId);
        UUJson.safePut(result, TrackingJsonKey.CryptoRollVersion, cryptoRollVersion);
        if (this.latitude != null && this.longitude != null && this.locationAccuracy != null && this.locationTimestamp != null) {
            JSONObject gpsJson = new JSONObject();
            UUJson.safePut(gpsJson, TrackingJsonKey.Latitude, latitude);
            UUJson.safePut(gpsJson, TrackingJsonKey.Longitude, longitude);
            // The location time is formatted like the other timestamps here, while toJsonObject
            // writes it raw.
            UUJson.safePut(gpsJson, TrackingJsonKey.CompactDatetime, SPDate.formatCompactDate(this.locationTimestamp));
            UUJson.safePut(gpsJson, TrackingJsonKey.Accuracy, locationAccuracy);
            UUJson.safePut(result, TrackingJsonKey.GPS, gpsJson);
        }
        return result;
    }

    private enum TrackingJsonKey {
        KeySerialNumber,
        KeyboxSerialNumber,
        CompactTrandate,
        OperationCode,
        ProgrammingRequestId,
        DownloadType,
        CompactKeyDatetime,
        DeviceBatteryLevel,
        OperationReason,
        PartialListingAddress,
        ListingId,
        DataAtTheDoorListingID,
        GPS,
        CryptoRollVersion,
        Latitude,
        Longitude,
        CompactDatetime,
        Accuracy,
        DeviceSystemCode,
        RawBatteryStatus,
        OperationReasonStringType
    }

    /**
     * The letters are the stored values; changing one breaks matching against rows already saved
     * and against the Backread test in the pending-row SQL.
     */
    public enum DownloadType {
        Tracking("T"),
        Backread("B");

        private String value;

        DownloadType(String value) {
            this.value = value;
        }

        public String rawValue() {
            return this.value;
        }
    }

    public static class Sql {

        /**
         * Returns a bare WHERE fragment with the values written into the text rather than bound.
         * Its ORs have no outer parentheses, so a caller adding an AND must wrap the fragment. A
         * NULL operation_code or key_timestamp makes that clause NULL rather than true, so such a
         * row counts as pending only through another clause.
         */
        @NonNull
        public static String formatPendingTrackingWhere(long programmingRequestIdExpirationS) {
            // A row counts as pending if any of these holds: a non-zero operation code, a backread
            // download, a data-at-the-door listing id, or now minus key_timestamp exceeding the
            // given expiration. Now is taken in the same compact local time as key_timestamp, and
            // the caller gives the expiration in milliseconds. Locale.US keeps the %d digits ASCII
            // inside the SQL.
            return String.format(Locale.US, "operation_code != 0 OR download_type = '%s' OR %s IS NOT NULL OR ((%d - key_timestamp) > %d)", DownloadType.Backread.rawValue(), DATA_AT_THE_DOOR_LISTING_ID_COLUMN, SPDate.compactNow(), programmingRequestIdExpirationS);
        }
    }

    /**
     * Returns "0" when the bytes are null or hold fewer than two bytes; otherwise the level is
     * BitConverter.getBCD8 read at offset 0, returned as decimal text.
     */
    private String formatBatteryLevelForUpload() {
        int level = 0;
        byte[] bytes = deviceBatteryStatus;
        if (bytes != null && bytes.length > 1) {
            level = BitConverter.getBCD8(deviceBatteryStatus, 0);
        }
        return String.valueOf(level);
    }

    /**
     * Uppercase hex padded to at least two digits: 10 gives "0A" and 255 gives "FF". The width is
     * only a minimum, so 300 gives "12C", and a null code formats as "null".
     */
    private String formatOperationCodeForUpload() {
        return String.format(Locale.US, "%02X", operationCode);
    }
}
