/*
 * Represents one row of the tr_remote_programming_completion table, holding a device serial
 * number, the programmed owner id, system code and date. As a DatabaseRecord it defines the schema
 * through parallel column-name and column-type arrays, reads a row with loadFromCursor and writes
 * one with toContentValues. It selects rows by id through getWhereClause and whereArgs.
 * toJsonObject renders the record for export with a formatted date and an eight-digit hexadecimal
 * system code.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;

import java.util.Locale;

import org.json.JSONObject;

class ProgrammingCompletionRecord implements DatabaseRecord, JsonSerializable {
    /**
     * Boxed Longs let each field stay null until set or loaded; id comes from the autoincrement
     * key column.
     */
    private Long id;
    private Long deviceSerialNumber;
    private Long programmedOwnerId;
    private Long programmedSystemCode;
    private Long programmedDate;

    void setDeviceSerialNumber(Long deviceSerialNumber) {
        this.deviceSerialNumber = deviceSerialNumber;
    }

    void setId(Long id) {
        this.id = id;
    }

    void setProgrammedDate(Long programmedDate) {
        this.programmedDate = programmedDate;
    }

    void setProgrammedOwnerId(Long programmedOwnerId) {
        this.programmedOwnerId = programmedOwnerId;
    }

    void setProgrammedSystemCode(Long programmedSystemCode) {
        this.programmedSystemCode = programmedSystemCode;
    }

    @Override
    public final String getWhereClause() {
        // Always "id = ?", whose single placeholder is filled by whereArgs.
        return String.format("%s = ?", "id");
    }

    Long getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    @Override
    public String[] getColumnNames() {
        // Order must match getColumnTypes element for element, since the two arrays describe the
        // same columns.
        return new String[]{"id", "device_serial_number", "programmed_owner_id", "programmed_system_code", "programmed_date"};
    }

    Long getId() {
        return id;
    }

    Long getProgrammedDate() {
        return programmedDate;
    }

    Long getProgrammedOwnerId() {
        return programmedOwnerId;
    }

    Long getProgrammedSystemCode() {
        return programmedSystemCode;
    }

    @Override
    @NonNull
    public final JSONObject toJsonObject() {
        JSONObject output = new JSONObject();

        JsonFieldReader.put(output, "DeviceSerialNumber", deviceSerialNumber);
        JsonFieldReader.put(output, "ProgrammedDate", DateTimeUtils.formatDefault(programmedDate));
        JsonFieldReader.put(output, "ProgrammedOwner_ID", programmedOwnerId);
        // %08X pads to eight uppercase hex digits, so a system code of 0x1A2B is written as
        // "00001A2B".
        JsonFieldReader.put(output, "ProgrammedSystemCode", String.format(Locale.US, "%08X", programmedSystemCode));

        return output;
    }

    @Override
    public String toString() {
        // Do not let string formatting fail.
        try {
            // %X prints the system code in hex without padding, unlike the JSON form.
            return String.format(Locale.US, "deviceSerial: %d, updatedSystemCode: %X", deviceSerialNumber, programmedSystemCode);
        } catch (Exception ex) {
            return super.toString();
        }
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        // Each key here must match a name in getColumnNames.
        this.setId(CursorReader.getLong(cursor, "id"));
        this.setDeviceSerialNumber(CursorReader.getLong(cursor, "device_serial_number"));
        this.setProgrammedOwnerId(CursorReader.getLong(cursor, "programmed_owner_id"));
        this.setProgrammedSystemCode(CursorReader.getLong(cursor, "programmed_system_code"));
        this.setProgrammedDate(CursorReader.getLong(cursor, "programmed_date"));
    }

    @Override
    public String[] getColumnTypes() {
        // Only the first column, id, is the autoincrementing primary key; the other four are
        // stored as INTEGER(8).
        return new String[] {"INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)", "INTEGER(8)"};
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        ContentValuesUtils.put(values, "id", getId());
        ContentValuesUtils.put(values, "device_serial_number", getDeviceSerialNumber());
        ContentValuesUtils.put(values, "programmed_owner_id", getProgrammedOwnerId());
        ContentValuesUtils.put(values, "programmed_system_code", getProgrammedSystemCode());
        ContentValuesUtils.put(values, "programmed_date", getProgrammedDate());
        return values;
    }

    @Override
    public final String[] whereArgs() {
        // String.valueOf on a null id gives the text "null", not a null argument.
        return new String[]{String.valueOf(this.getId())};
    }

    @Override
    public final String getTableName() {
        return "tr_remote_programming_completion";
    }

    @Override
    public final String getExtraSql() {
        // No extra SQL is added for this table.
        return null;
    }
}
