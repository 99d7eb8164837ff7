/*
 * Holds one tracking row of the tr_tracking table and converts it between three forms:
 * ContentValues for writing, a Cursor for reading back, and a JSONObject for upload. A new record
 * starts with a random uuid and the current time. setSession then copies device, key, timing and
 * location values from a finished SessionData, and typeFor decides whether that session is tracked
 * at all. The schema grows by version: the V2 arrays create the table, each later column and type
 * array pair is added or dropped by its matching upgrade and downgrade method, and getColumnNames
 * and getColumnTypes join all of them in one order.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * One tracking entry waiting for upload, a row of tr_tracking: what a device session did (the
 * type), when, on which device and key, and where the phone was.
 */
final class AuditLogRecordData implements DatabaseRecord, TrackingSource {

    /**
     * Used both as the stored table name and in every schema statement below.
     */
    static final String TABLE = "tr_tracking";

    /** Tracking type of a session that obtained the key. */
    static final int TYPE_OBTAIN_KEY = 2;
    /** Tracking type of a session that released the shackle. */
    static final int TYPE_RELEASE_SHACKLE = 5;

    /**
     * Null until loadFromCursor reads the row back; whereArgs turns it into the argument for the
     * id = ? clause.
     */
    private Long id;
    /**
     * A fresh random uuid for each new record; loadFromCursor replaces it with the stored one.
     */
    private String uuid = StringTools.randomUuidString();
    private Integer type;
    private Long serial;
    /**
     * Defaults to creation time and is replaced by setTimestamp or loadFromCursor. It is stored as
     * key_timestamp and uploaded as Timestamp.
     */
    private Long timestamp = System.currentTimeMillis();
    /**
     * Boxed so a row can hold no value; toJsonString treats null the same as false.
     */
    private Boolean includeSerial;
    private Long sessionId;
    private String extraId;
    // version 6
    private Long deviceSerial;
    private Long deviceSystemCode;
    private Long keySerial;
    private Integer operationCode;
    // version 8
    private Double latitude;
    private Double longitude;
    private Double locationAccuracy;
    private Long locationTimestamp;
    // version 9
    private Long remoteProgrammingId;
    private String keyInfo;
    private Long activityDate;
    /**
     * Kept as raw bytes and stored in a BLOB column.
     */
    private byte[] deviceBatteryStatus;
    // version 10
    private Integer downloadType;
    private Integer checksum;
    private Long keySystemCode;
    // version 14
    private Long brokerReferenceTime;
    private Long deviceTimestamp;
    /**
     * Like deviceTimestamp, this is stored in the row but left out of the upload object; it is
     * read only through its own getter.
     */
    private Long keyReadTime;

    /**
     * New records start with only uuid and timestamp set; the setters and setSession fill the rest
     * before the record is written.
     */
    AuditLogRecordData() {
    }

    //region Columns

    private static final String[] COLUMNS_V2 = { "id", "uuid", "type", "serial", "key_timestamp", "include_serial", "session_id" };
    /**
     * Each TYPES array is index-aligned with its COLUMNS array: TYPES_V2[i] is the type of
     * COLUMNS_V2[i]. The create loop and the add-column calls pair them by index, so both arrays
     * of a version must keep the same length and order.
     */
    private static final String[] TYPES_V2 = { "INTEGER PRIMARY KEY AUTOINCREMENT", "TEXT", "INTEGER(4)", "INTEGER(8)", "INTEGER(8)", "INTEGER(1)", "INTEGER(8)" };
    private static final String[] COLUMNS_V6 = { "device_serial", "device_system_code", "key_serial", "operation_code" };
    private static final String[] TYPES_V6 = { "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "INTEGER(4)" };
    private static final String[] COLUMNS_V8 = { "latitude", "longitude", "location_accuracy", "location_timestamp" };
    private static final String[] TYPES_V8 = { "REAL", "REAL", "REAL", "INTEGER(8)" };
    private static final String[] COLUMNS_V9 = { "remote_programming_id", "key_info", "activity_date", "device_battery_status" };
    private static final String[] TYPES_V9 = { "INTEGER(8)", "TEXT", "INTEGER(8)", "BLOB" };
    private static final String[] COLUMNS_V10 = { "download_type", "checksum", "key_system_code" };
    private static final String[] TYPES_V10 = { "INTEGER(4)", "INTEGER(4)", "INTEGER(8)" };
    private static final String[] COLUMNS_V14 = { "broker_reference_time", "device_timestamp", "key_read_time" };
    private static final String[] TYPES_V14 = { "INTEGER(8)", "INTEGER(8)", "INTEGER(8)" };

    /** The column of the tracking's extra id (the session or request it belongs to). */
    static String getTrackingColumn() {
        // The extra id column is kept apart from COLUMNS_V2 yet created in version 2.
        // getColumnNames places it right after the V2 columns, and getColumnTypes puts TEXT at the
        // same index.
        return "extra_id";
    }

    private static String[] concat(String[]... parts) {
        // Joins the arrays in argument order. With V2 (7), extra id (1), V6 (4), V8 (4), V9 (4),
        // V10 (3) and V14 (3), the full lists hold 26 entries.
        ArrayList<String> all = new ArrayList<>();
        for (String[] part : parts) {
            all.addAll(Arrays.asList(part));
        }
        return all.toArray(new String[0]);
    }

    @Override
    public String getTableName() {
        return TABLE;
    }

    @Override
    public String[] getColumnNames() {
        // Must keep the same argument order as getColumnTypes so that names and types pair up by
        // index.
        return concat(COLUMNS_V2, new String[] { getTrackingColumn() }, COLUMNS_V6, COLUMNS_V8, COLUMNS_V9, COLUMNS_V10, COLUMNS_V14);
    }

    @Override
    public String[] getColumnTypes() {
        return concat(TYPES_V2, new String[] { "TEXT" }, TYPES_V6, TYPES_V8, TYPES_V9, TYPES_V10, TYPES_V14);
    }

    @Override
    public String getPrimaryKeyColumn() {
        return "id";
    }

    @Override
    public String getWhereClause() {
        return "id = ?";
    }

    @Override
    public String[] whereArgs() {
        // String.valueOf on the boxed id: before a load, id is null and the argument becomes the
        // text "null".
        return new String[] { String.valueOf(id) };
    }

    /** Version 2 creates the table with its base columns and the extra id. */
    static ArrayList<String> upgradeToVersion2() {
        ArrayList<String> sql = new ArrayList<>();
        // Builds "CREATE TABLE IF NOT EXISTS tr_tracking (id INTEGER PRIMARY KEY AUTOINCREMENT,
        // uuid TEXT, ..., session_id INTEGER(8), extra_id TEXT);". Each base column ends with a
        // comma and the extra id column closes the list. IF NOT EXISTS makes a repeat run leave an
        // existing table alone.
        StringBuilder create = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(TABLE).append(" (");
        for (int i = 0; i < COLUMNS_V2.length; i++) {
            create.append(COLUMNS_V2[i]).append(' ').append(TYPES_V2[i]).append(", ");
        }
        create.append(getTrackingColumn()).append(" TEXT);");
        sql.add(create.toString());
        return sql;
    }

    static ArrayList<String> downgradeFromVersion2() {
        ArrayList<String> sql = new ArrayList<>();
        // Going below version 2 drops the whole table, and every stored tracking row with it.
        sql.add(SqlBuilder.dropTable(TABLE));
        return sql;
    }

    static ArrayList<String> upgradeToVersion6() {
        // From version 6 on, each step only adds its own columns to the table made in version 2,
        // and the matching downgrade drops those same columns again.
        return SqlBuilder.addColumns(TABLE, COLUMNS_V6, TYPES_V6);
    }

    static ArrayList<String> downgradeFromVersion6() {
        return SqlBuilder.dropColumns(TABLE, COLUMNS_V6);
    }

    static ArrayList<String> upgradeToVersion8() {
        return SqlBuilder.addColumns(TABLE, COLUMNS_V8, TYPES_V8);
    }

    static ArrayList<String> downgradeFromVersion8() {
        return SqlBuilder.dropColumns(TABLE, COLUMNS_V8);
    }

    static ArrayList<String> upgradeToVersion9() {
        return SqlBuilder.addColumns(TABLE, COLUMNS_V9, TYPES_V9);
    }

    static ArrayList<String> downgradeFromVersion9() {
        return SqlBuilder.dropColumns(TABLE, COLUMNS_V9);
    }

    static ArrayList<String> upgradeToVersion10() {
        return SqlBuilder.addColumns(TABLE, COLUMNS_V10, TYPES_V10);
    }

    static ArrayList<String> downgradeFromVersion10() {
        return SqlBuilder.dropColumns(TABLE, COLUMNS_V10);
    }

    static ArrayList<String> upgradeToVersion14() {
        return SqlBuilder.addColumns(TABLE, COLUMNS_V14, TYPES_V14);
    }

    static ArrayList<String> downgradeFromVersion14() {
        return SqlBuilder.dropColumns(TABLE, COLUMNS_V14);
    }

    //endregion

    //region Session

    /**
     * The tracking type a finished session is recorded under: obtain key or release shackle when
     * the session succeeded, else -1 (nothing to track).
     */
    static int typeFor(@NonNull SessionData session) {
        // A non-zero exit code means the session failed, and it is never tracked. Example: exit
        // code 0 with ObtainKey gives 2, with ReleaseShackle gives 5, and any other mode, or any
        // non-zero code, gives -1.
        if (session.exitCode != 0) {
            return -1;
        }
        switch (session.connectionMode) {
            case ObtainKey:
                return TYPE_OBTAIN_KEY;
            case ReleaseShackle:
                return TYPE_RELEASE_SHACKLE;
            default:
                return -1;
        }
    }

    /** Takes the session's device, key and location values. */
    void setSession(@NonNull SessionData session) {
        // The session start serves as the session id and the session's uuid becomes the extra id,
        // which ties this row to its session.
        sessionId = session.sessionStart;
        extraId = session.uuid;
        brokerReferenceTime = session.brokerReferenceTime;
        deviceTimestamp = session.brokerTime;
        keyReadTime = session.keyTime;
        if (session.listener != null) {
            // Only a fallback: the tracking block below overwrites deviceSerial when tracking data
            // is present.
            deviceSerial = session.listener.getSerialNumber();
        }
        DKTracking tracking = session.tracking;
        // Without tracking data the key, device code, remote programming, battery, download type,
        // checksum and key system code fields keep their previous values, which are null on a new
        // record.
        if (tracking != null) {
            keySerial = tracking.getKeySerial();
            operationCode = tracking.getOperationCode();
            deviceSerial = tracking.getDeviceSerial();
            deviceSystemCode = tracking.getDeviceSystemCode();
            latitude = tracking.getLatitude();
            longitude = tracking.getLongitude();
            locationAccuracy = tracking.getLocationAccuracy();
            locationTimestamp = tracking.getLocationTimestamp();
            remoteProgrammingId = tracking.getRemoteProgrammingId();
            keyInfo = tracking.getKeyInfo();
            activityDate = tracking.getActivityDate();
            deviceBatteryStatus = tracking.getDeviceBatteryStatus();
            // Stores the download type as its numeric code; a missing type stays null instead of
            // failing on getCode.
            downloadType = tracking.getDownloadType() != null ? tracking.getDownloadType().getCode() : null;
            checksum = tracking.getChecksum();
            keySystemCode = tracking.getKeySystemCode();
        }
        Location location = session.location;
        // The phone's own fix takes precedence over the tracking's location because it is assigned
        // last. The float accuracy is widened to double.
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            locationAccuracy = (double) location.getAccuracy();
            locationTimestamp = location.getTime();
        }
    }

    void setType(int type) {
        this.type = type;
    }

    void setSerial(long serial) {
        this.serial = serial;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    void setIncludeSerial(boolean includeSerial) {
        this.includeSerial = includeSerial;
    }

    //endregion

    //region Reading and writing

    @Override
    public ContentValues toContentValues() {
        // The id is not put, so on insert SQLite assigns it through the AUTOINCREMENT key. Every
        // other key here must match a name from getColumnNames.
        ContentValues values = new ContentValues();
        ContentValuesUtils.put(values, "uuid", uuid);
        ContentValuesUtils.put(values, "type", type);
        ContentValuesUtils.put(values, "serial", serial);
        ContentValuesUtils.put(values, "key_timestamp", timestamp);
        ContentValuesUtils.put(values, "include_serial", includeSerial);
        ContentValuesUtils.put(values, "session_id", sessionId);
        ContentValuesUtils.put(values, getTrackingColumn(), extraId);
        ContentValuesUtils.put(values, "device_serial", deviceSerial);
        ContentValuesUtils.put(values, "device_system_code", deviceSystemCode);
        ContentValuesUtils.put(values, "key_serial", keySerial);
        ContentValuesUtils.put(values, "operation_code", operationCode);
        ContentValuesUtils.put(values, "latitude", latitude);
        ContentValuesUtils.put(values, "longitude", longitude);
        ContentValuesUtils.put(values, "location_accuracy", locationAccuracy);
        ContentValuesUtils.put(values, "location_timestamp", locationTimestamp);
        ContentValuesUtils.put(values, "remote_programming_id", remoteProgrammingId);
        ContentValuesUtils.put(values, "key_info", keyInfo);
        ContentValuesUtils.put(values, "activity_date", activityDate);
        ContentValuesUtils.put(values, "device_battery_status", deviceBatteryStatus);
        ContentValuesUtils.put(values, "download_type", downloadType);
        ContentValuesUtils.put(values, "checksum", checksum);
        ContentValuesUtils.put(values, "key_system_code", keySystemCode);
        ContentValuesUtils.put(values, "broker_reference_time", brokerReferenceTime);
        ContentValuesUtils.put(values, "device_timestamp", deviceTimestamp);
        ContentValuesUtils.put(values, "key_read_time", keyReadTime);
        return values;
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        // Reads back each column that toContentValues writes, plus id, which whereArgs then uses
        // to address this row for later updates or deletes.
        id = CursorReader.getLong(cursor, "id");
        uuid = CursorReader.getString(cursor, "uuid");
        type = CursorReader.getInt(cursor, "type");
        serial = CursorReader.getLong(cursor, "serial");
        timestamp = CursorReader.getLong(cursor, "key_timestamp");
        includeSerial = CursorReader.getBoolean(cursor, "include_serial");
        sessionId = CursorReader.getLong(cursor, "session_id");
        extraId = CursorReader.getString(cursor, getTrackingColumn());
        deviceSerial = CursorReader.getLong(cursor, "device_serial");
        deviceSystemCode = CursorReader.getLong(cursor, "device_system_code");
        keySerial = CursorReader.getLong(cursor, "key_serial");
        operationCode = CursorReader.getInt(cursor, "operation_code");
        latitude = CursorReader.getDouble(cursor, "latitude");
        longitude = CursorReader.getDouble(cursor, "longitude");
        locationAccuracy = CursorReader.getDouble(cursor, "location_accuracy");
        locationTimestamp = CursorReader.getLong(cursor, "location_timestamp");
        remoteProgrammingId = CursorReader.getLong(cursor, "remote_programming_id");
        keyInfo = CursorReader.getString(cursor, "key_info");
        activityDate = CursorReader.getLong(cursor, "activity_date");
        deviceBatteryStatus = CursorReader.readBytes(cursor, "device_battery_status");
        downloadType = CursorReader.getInt(cursor, "download_type");
        checksum = CursorReader.getInt(cursor, "checksum");
        keySystemCode = CursorReader.getLong(cursor, "key_system_code");
        brokerReferenceTime = CursorReader.getLong(cursor, "broker_reference_time");
        deviceTimestamp = CursorReader.getLong(cursor, "device_timestamp");
        keyReadTime = CursorReader.getLong(cursor, "key_read_time");
    }

    /**
     * The tracking as uploaded to the server; the phone serial is included only when asked for
     * or when the entry is flagged to carry it.
     */
    @NonNull
    JSONObject toJsonString(boolean withSerial) {
        JSONObject json = new JSONObject();
        JsonFieldReader.put(json, "Uuid", uuid);
        JsonFieldReader.put(json, "Type", type);
        // Serial is sent when the caller asks for it or when the row's include_serial is true; a
        // null flag counts as false. Example: withSerial false with includeSerial null leaves
        // Serial out, while withSerial false with includeSerial true sends it.
        if (withSerial || Boolean.TRUE.equals(includeSerial)) {
            JsonFieldReader.put(json, "Serial", serial);
        }
        JsonFieldReader.put(json, "Timestamp", timestamp);
        JsonFieldReader.put(json, "SessionId", sessionId);
        JsonFieldReader.put(json, "DeviceSerial", deviceSerial);
        JsonFieldReader.put(json, "DeviceSystemCode", deviceSystemCode);
        JsonFieldReader.put(json, "KeySerial", keySerial);
        JsonFieldReader.put(json, "OperationCode", operationCode);
        JsonFieldReader.put(json, "Latitude", latitude);
        JsonFieldReader.put(json, "Longitude", longitude);
        JsonFieldReader.put(json, "LocationAccuracy", locationAccuracy);
        JsonFieldReader.put(json, "LocationTimestamp", locationTimestamp);
        JsonFieldReader.put(json, "RemoteProgrammingId", remoteProgrammingId);
        JsonFieldReader.put(json, "KeyInfo", keyInfo);
        JsonFieldReader.put(json, "ActivityDate", activityDate);
        JsonFieldReader.put(json, "DeviceBatteryStatus", deviceBatteryStatus);
        JsonFieldReader.put(json, "DownloadType", downloadType);
        JsonFieldReader.put(json, "Checksum", checksum);
        JsonFieldReader.put(json, "KeySystemCode", keySystemCode);
        JsonFieldReader.put(json, "BrokerReferenceTime", brokerReferenceTime);
        // The extra id, device timestamp and key read time are stored locally but are not put into
        // this upload object.
        return json;
    }

    //endregion

    //region Accessors

    Long getId() {
        return id;
    }

    String getUuid() {
        return uuid;
    }

    String getExtraId() {
        return extraId;
    }

    @Nullable @Override public Long getKeySerial() { return keySerial; }

    @Nullable @Override public Integer getOperationCode() { return operationCode; }

    @Nullable @Override public Long getDeviceSerial() { return deviceSerial; }

    /**
     * The key timestamp exposed through TrackingSource is this record's timestamp field, stored in
     * the key_timestamp column.
     */
    @Nullable @Override public Long getKeyTimestamp() { return timestamp; }

    @Nullable @Override public Long getDeviceSystemCode() { return deviceSystemCode; }

    @Nullable @Override public Double getLatitude() { return latitude; }

    @Nullable @Override public Double getLongitude() { return longitude; }

    @Nullable @Override public Double getLocationAccuracy() { return locationAccuracy; }

    @Nullable @Override public Long getLocationTimestamp() { return locationTimestamp; }

    @Nullable @Override public Long getRemoteProgrammingId() { return remoteProgrammingId; }

    @Nullable @Override public String getKeyInfo() { return keyInfo; }

    @Nullable @Override public Long getActivityDate() { return activityDate; }

    @Nullable @Override public byte[] getDeviceBatteryStatus() { return deviceBatteryStatus; }

    @Nullable @Override public Integer getDownloadType() { return downloadType; }

    @Nullable @Override public Integer getChecksum() { return checksum; }

    @Nullable @Override public Long getKeySystemCode() { return keySystemCode; }

    @Nullable @Override public Long getBrokerReferenceTime() { return brokerReferenceTime; }

    /**
     * Returns the session's broker time as copied by setSession, or the stored device_timestamp
     * after a load.
     */
    @Nullable Long getDeviceTimestamp() { return deviceTimestamp; }

    @Nullable Long getKeyReadTime() { return keyReadTime; }

    //endregion
}
