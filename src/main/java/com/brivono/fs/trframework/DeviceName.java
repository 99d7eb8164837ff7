/*
 * Maps one row of tr_device_name to and from a Java object and exposes its fields through
 * DeviceNameSource. getColumnNames and getColumnTypes are parallel arrays, so entry i of each
 * describes the same column. toContentValues writes the same column names that loadFromCursor
 * reads, and the where clause with its argument picks the row by device_name_id. A record starts
 * empty from the constructor, and only loadFromCursor assigns its fields.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.Nullable;

/**
 * A device name the owner can give to an installed device, a row of tr_device_name.
 */
final class DeviceName implements DatabaseRecord, DeviceNameSource {

    /**
     * Row key; whereArgs sends it as decimal text, so an id of 42 becomes "42".
     */
    private Long deviceNameId;
    private Long ownerId;
    private Long accessCategoryId;
    private String description;
    private String deviceName;
    private Integer beaconPeriodMs;
    private Integer beaconTxPower;
    private Double gpsLatitude;
    private Double gpsLongitude;
    /**
     * Kept as free text; nothing here parses or checks it.
     */
    private String eventDataEnabled;
    /**
     * Stored as INTEGER(1) holding 1 or 0, and read back as true for any nonzero value.
     */
    private Boolean iBeaconEnabled;
    /**
     * Kept as a BLOB. getIBeaconUuidBytes returns this array itself, so a caller that changes it
     * also changes the record.
     */
    private byte[] iBeaconUuidBytes;
    private Integer iBeaconMajor;
    private Integer iBeaconMinor;
    /**
     * Loaded through CursorReader.getByte, so a stored value outside -128..127 wraps when it is
     * read.
     */
    private Byte iBeaconPower;

    DeviceName() {
    }

    @Override
    public String getTableName() {
        return "tr_device_name";
    }

    @Override
    public String[] getColumnNames() {
        // The order must match getColumnTypes entry for entry. Adding a column means putting it at
        // the same position in both arrays and adding it to both conversion methods.
        return new String[] { "device_name_id", "owner_id", "access_category_id", "description", "device_name", "beacon_period_ms",
                "beacon_tx_power", "gps_latitude", "gps_longitude", "event_data_enabled", "ibeacon_enabled", "ibeacon_uuid",
                "ibeacon_major", "ibeacon_minor", "ibeacon_power" };
    }

    @Override
    public String[] getColumnTypes() {
        // device_name_id is INTEGER PRIMARY KEY, which SQLite treats as the rowid alias. The sizes
        // in parentheses do not limit what SQLite stores; it applies only its type affinity.
        return new String[] { "INTEGER PRIMARY KEY", "INTEGER(8)", "INTEGER(8)", "TEXT", "TEXT", "INTEGER(4)", "INTEGER(4)", "REAL",
                "REAL", "TEXT", "INTEGER(1)", "BLOB", "INTEGER(4)", "INTEGER(4)", "INTEGER(1)" };
    }

    @Override
    public ContentValues toContentValues() {
        // Every field is put, nulls included, so the result always holds all fifteen columns. A
        // null field writes SQL NULL over any old value.
        ContentValues values = new ContentValues();
        ContentValuesUtils.put(values, "device_name_id", deviceNameId);
        ContentValuesUtils.put(values, "owner_id", ownerId);
        ContentValuesUtils.put(values, "access_category_id", accessCategoryId);
        ContentValuesUtils.put(values, "description", description);
        ContentValuesUtils.put(values, "device_name", deviceName);
        ContentValuesUtils.put(values, "beacon_period_ms", beaconPeriodMs);
        ContentValuesUtils.put(values, "beacon_tx_power", beaconTxPower);
        ContentValuesUtils.put(values, "gps_latitude", gpsLatitude);
        ContentValuesUtils.put(values, "gps_longitude", gpsLongitude);
        ContentValuesUtils.put(values, "event_data_enabled", eventDataEnabled);
        ContentValuesUtils.put(values, "ibeacon_enabled", iBeaconEnabled);
        ContentValuesUtils.put(values, "ibeacon_uuid", iBeaconUuidBytes);
        ContentValuesUtils.put(values, "ibeacon_major", iBeaconMajor);
        ContentValuesUtils.put(values, "ibeacon_minor", iBeaconMinor);
        ContentValuesUtils.put(values, "ibeacon_power", iBeaconPower);
        return values;
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        // Each column is read by name, so the column order in the cursor does not matter. A column
        // the query left out reads as null.
        deviceNameId = CursorReader.getLong(cursor, "device_name_id");
        ownerId = CursorReader.getLong(cursor, "owner_id");
        accessCategoryId = CursorReader.getLong(cursor, "access_category_id");
        description = CursorReader.getString(cursor, "description");
        deviceName = CursorReader.getString(cursor, "device_name");
        beaconPeriodMs = CursorReader.getInt(cursor, "beacon_period_ms");
        beaconTxPower = CursorReader.getInt(cursor, "beacon_tx_power");
        gpsLatitude = CursorReader.getDouble(cursor, "gps_latitude");
        gpsLongitude = CursorReader.getDouble(cursor, "gps_longitude");
        eventDataEnabled = CursorReader.getString(cursor, "event_data_enabled");
        iBeaconEnabled = CursorReader.getBoolean(cursor, "ibeacon_enabled");
        iBeaconUuidBytes = CursorReader.readBytes(cursor, "ibeacon_uuid");
        iBeaconMajor = CursorReader.getInt(cursor, "ibeacon_major");
        iBeaconMinor = CursorReader.getInt(cursor, "ibeacon_minor");
        iBeaconPower = CursorReader.getByte(cursor, "ibeacon_power");
    }

    @Override
    public String getPrimaryKeyColumn() {
        return "device_name_id";
    }

    @Override
    public String getWhereClause() {
        return "device_name_id = ?";
    }

    @Override
    public String[] whereArgs() {
        // This single argument fills the one ? in getWhereClause, so the clause and its arguments
        // must change together.
        return new String[] { String.valueOf(deviceNameId) };
    }

    @Nullable @Override public Long getAccessCategoryId() { return accessCategoryId; }

    @Nullable @Override public Long getOwnerId() { return ownerId; }

    @Nullable @Override public Integer getBeaconPeriodMs() { return beaconPeriodMs; }

    @Nullable @Override public Integer getBeaconTxPower() { return beaconTxPower; }

    @Nullable @Override public String getDescription() { return description; }

    @Nullable @Override public String getDeviceName() { return deviceName; }

    @Nullable @Override public Long getDeviceNameId() { return deviceNameId; }

    @Nullable @Override public Double getGpsLatitude() { return gpsLatitude; }

    @Nullable @Override public Double getGpsLongitude() { return gpsLongitude; }

    @Nullable @Override public String getEventDataEnabled() { return eventDataEnabled; }

    @Nullable @Override public Boolean getiBeaconEnabled() { return iBeaconEnabled; }

    @Nullable @Override public byte[] getIBeaconUuidBytes() { return iBeaconUuidBytes; }

    @Nullable @Override public Integer getIBeaconMajor() { return iBeaconMajor; }

    @Nullable @Override public Integer getIBeaconMinor() { return iBeaconMinor; }

    @Nullable @Override public Byte getIBeaconPower() { return iBeaconPower; }
}
