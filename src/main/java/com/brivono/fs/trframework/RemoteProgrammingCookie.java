/*
 * Holds one remote programming cookie record: its number, device serial number, data bytes, owner
 * id and updated system code. It can be filled from a JSON object or a database cursor and written
 * back as ContentValues. The table's key is the number column, and the where clause and its
 * argument both use the cookie number, so that value must be set before a row can be matched.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;

import java.util.Locale;

import org.json.JSONObject;

class RemoteProgrammingCookie implements DatabaseRecord, JsonSerializable {
    private Long cookieNumber;
    private Long deviceSerialNumber;
    private byte[] data;
    private Long ownerId;
    private Long updatedSystemCode;

    @Override
    public void loadFromCursor(Cursor cursor) {
        // These column names must match getColumnNames and toContentValues. Numbers are read into
        // nullable Long fields.
        cookieNumber = CursorReader.readLong(cursor, "number");
        deviceSerialNumber = CursorReader.readLong(cursor, "device_serial_number");
        data = CursorReader.readBytes(cursor, "data");
        ownerId = CursorReader.readLong(cursor, "owner_id");
        updatedSystemCode = CursorReader.readLong(cursor, "updated_system_code");
    }

    @Override
    public String[] getColumnNames() {
        return new String[] {"number", "device_serial_number", "data", "owner_id", "updated_system_code"};
    }

    @Override
    public String[] getColumnTypes() {
        // Types line up by index with getColumnNames: data is the BLOB and the other four are
        // INTEGER(8).
        return new String[] {"INTEGER(8)", "INTEGER(8)", "BLOB", "INTEGER(8)", "INTEGER(8)"};
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();

        ContentValuesUtils.putValue(contentValues, "number", getCookieNumber());
        ContentValuesUtils.putValue(contentValues, "device_serial_number", getDeviceSerialNumber());
        ContentValuesUtils.putValue(contentValues, "data", getData());
        ContentValuesUtils.putValue(contentValues, "owner_id", getOwnerId());
        ContentValuesUtils.putValue(contentValues, "updated_system_code", getUpdatedSystemCode());

        return contentValues;
    }

    @Override
    public final void fillFromJson(@NonNull JSONObject jsonObject) {
        // The JSON keys differ from the column names, and this method is where they are mapped.
        cookieNumber = JsonFieldReader.readLong(jsonObject, "CookieNum");
        deviceSerialNumber = JsonFieldReader.readLong(jsonObject, "DeviceSerialNumber");
        data = JsonFieldReader.readBytes(jsonObject, "Data");
        ownerId = JsonFieldReader.readLong(jsonObject, "Owner_ID");
        // NewSystemCode comes as a hexadecimal string, so "1A" becomes 26. A missing or non-hex
        // value makes Long.parseLong throw NumberFormatException.
        updatedSystemCode = Long.parseLong(JsonFieldReader.readString(jsonObject, "NewSystemCode"), 16);
    }

    @Override
    public final String getTableName() {
        return "tr_remote_programming_cookie";
    }

    @Override
    public final String getPrimaryKeyColumn() {
        return "number";
    }

    @Override
    public final String getWhereClause() {
        return String.format("%s = ?", "number");
    }

    @Override
    public final String[] whereArgs() {
        // String.valueOf turns a null cookie number into the text "null".
        return new String[] {String.valueOf(getCookieNumber())};
    }

    Long getCookieNumber() {
        return cookieNumber;
    }

    Long getDeviceSerialNumber() {
        return deviceSerialNumber;
    }

    byte[] getData() {
        return data;
    }

    Long getOwnerId() {
        return ownerId;
    }

    Long getUpdatedSystemCode() {
        return updatedSystemCode;
    }

    @Override
    public String toString() {
        try {
            // Data is shown as hex through StringTools.byteToHex. Any exception there falls back
            // to Object.toString.
            return String.format(Locale.US, "number: %d, data: %s", cookieNumber, StringTools.byteToHex(data));
        }
        catch (Exception ex) {
            // Fall back to the default representation
        }

        return super.toString();
    }
}
