/*
 * Carries one debug log entry between three shapes: a tr_debug_log row, the public TRLogEntry
 * handed to the app, and the JSON object sent to the server. Callers fill it through the setters
 * before it is inserted. loadFromCursor fills every column when rows are read back, including the
 * id the database assigned. The level is stored as the enum's position, and any field never set
 * stays null.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * A debug log entry of the framework, a row of tr_debug_log.
 */
class TRDebugLogV1 implements DatabaseRecord {

    /**
     * Rows store the position of these constants, so inserting or reordering one changes how
     * existing rows are read; appending at the end keeps them valid.
     */
    enum Level {
        Debug,
        Info,
        Warning,
        Error
    }

    /**
     * Assigned by SQLite through the AUTOINCREMENT key and set here only by loadFromCursor;
     * toContentValues never writes it.
     */
    private Long id;
    private Long timestamp;
    /**
     * Written as its ordinal (Debug 0, Info 1, Warning 2, Error 3) and read back by the same
     * position.
     */
    private Level level;
    private String product;
    private String category;
    private String name;
    private String details;
    private String extra;
    private String deviceId;
    private Long systemCode;
    private Long serialNumber;
    private Long sessionId;

    public TRDebugLogV1() {
    }

    Long getId() {
        return id;
    }

    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    void setLevel(Level level) {
        this.level = level;
    }

    void setProduct(String product) {
        this.product = product;
    }

    void setCategory(String category) {
        this.category = category;
    }

    void setName(String name) {
        this.name = name;
    }

    void setDetails(String details) {
        this.details = details;
    }

    void setExtra(String extra) {
        this.extra = extra;
    }

    void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    void setSystemCode(long systemCode) {
        this.systemCode = systemCode;
    }

    void setSerialNumber(long serialNumber) {
        this.serialNumber = serialNumber;
    }

    void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    /** The entry as the public value the framework lists. */
    @NonNull
    TRLogEntry toLogEntry() {
        // The nullable longs go through NullSafeDefaults.longOrZero because TRLogEntry holds
        // primitives; the level becomes its constant name, such as "Warning", or null when none is
        // set.
        return new TRLogEntry(NullSafeDefaults.longOrZero(timestamp), level != null ? level.name() : null, product, category, name,
                details, extra, deviceId, NullSafeDefaults.longOrZero(systemCode), NullSafeDefaults.longOrZero(serialNumber),
                NullSafeDefaults.longOrZero(sessionId));
    }

    /** The entry as uploaded to the server. */
    @NonNull
    JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        // The row holds the raw long, but the upload carries the text that
        // DateTimeUtils.formatDefault makes of it.
        JsonFieldReader.put(json, "Timestamp", DateTimeUtils.formatDefault(timestamp));
        // The enum itself is passed here, not its ordinal as in the row.
        JsonFieldReader.put(json, "Level", level);
        JsonFieldReader.put(json, "Product", product);
        JsonFieldReader.put(json, "Category", category);
        JsonFieldReader.put(json, "Name", name);
        JsonFieldReader.put(json, "Details", details);
        JsonFieldReader.put(json, "Extra", extra);
        JsonFieldReader.put(json, "DeviceId", deviceId);
        JsonFieldReader.put(json, "SystemCode", systemCode);
        JsonFieldReader.put(json, "SerialNumber", serialNumber);
        JsonFieldReader.put(json, "SessionId", sessionId);
        return json;
    }

    @Override
    public String getTableName() {
        return "tr_debug_log";
    }

    @Override
    public String[] getColumnNames() {
        return new String[] { "id", "timestamp", "level", "product", "category", "name", "details", "extra", "device_id",
                "system_code", "serial_number", "session_id" };
    }

    @Override
    public String[] getColumnTypes() {
        // Must match getColumnNames position for position; the level column is an INTEGER because
        // it holds the ordinal.
        return new String[] { "INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER(8)", "INTEGER(4)", "TEXT", "TEXT", "TEXT", "TEXT", "TEXT",
                "TEXT", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)" };
    }

    @Override
    public ContentValues toContentValues() {
        // The id column is left out so that SQLite assigns the next key on insert.
        ContentValues values = new ContentValues();
        ContentValuesUtils.put(values, "timestamp", timestamp);
        ContentValuesUtils.put(values, "level", level != null ? level.ordinal() : null);
        ContentValuesUtils.put(values, "product", product);
        ContentValuesUtils.put(values, "category", category);
        ContentValuesUtils.put(values, "name", name);
        ContentValuesUtils.put(values, "details", details);
        ContentValuesUtils.put(values, "extra", extra);
        ContentValuesUtils.put(values, "device_id", deviceId);
        ContentValuesUtils.put(values, "system_code", systemCode);
        ContentValuesUtils.put(values, "serial_number", serialNumber);
        ContentValuesUtils.put(values, "session_id", sessionId);
        return values;
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        id = CursorReader.getLong(cursor, "id");
        timestamp = CursorReader.getLong(cursor, "timestamp");
        Integer levelValue = CursorReader.getInt(cursor, "level");
        // An ordinal outside the current enum, such as 7 with four levels, or a NULL cell, leaves
        // level null instead of throwing.
        level = (levelValue != null && levelValue >= 0 && levelValue < Level.values().length) ? Level.values()[levelValue] : null;
        product = CursorReader.getString(cursor, "product");
        category = CursorReader.getString(cursor, "category");
        name = CursorReader.getString(cursor, "name");
        details = CursorReader.getString(cursor, "details");
        extra = CursorReader.getString(cursor, "extra");
        deviceId = CursorReader.getString(cursor, "device_id");
        systemCode = CursorReader.getLong(cursor, "system_code");
        serialNumber = CursorReader.getLong(cursor, "serial_number");
        sessionId = CursorReader.getLong(cursor, "session_id");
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
        // The id is only set by loadFromCursor, so this addresses a stored row only for a record
        // read back from the database.
        return new String[] { String.valueOf(id) };
    }
}
