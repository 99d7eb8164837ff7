/*
 * Holds one user credential as a row of tr_cookie and moves it between three forms: a sync JSON
 * object read by fillFromJsonReader, a database row read by loadFromCursor and written by
 * toContentValues, and raw cookie bytes handed to applyData. The column and type lists are grouped
 * by schema version and joined in one fixed order for table creation, while each upgrade or
 * downgrade method adds or drops a single group through SqlBuilder. fillFromJsonReader clears
 * every field first, so raw bytes must be applied after it for their decoded number, type and
 * serial or system code to stick, and applyData itself only fills fields that are still unset.
 * Whether cookieType is set decides if bytes are parsed as the legacy layout or kept as a protobuf
 * payload. The permission checks prefer explicit flags and fall back to type codes.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Base64;
import android.util.JsonReader;
import android.util.JsonToken;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A credential (cookie) of the user, one row of tr_cookie. Legacy cookies are binary: a
 * big-endian 16-bit number, a type byte and a length byte, then for system code cookies (49, 51)
 * the 32-bit system code and for single lock cookies (48, 52) the 32-bit serial, and the 18-byte
 * key at offset 15. Protobuf cookies carry a protobuf type (1 to 8), an authentication sub type
 * and a typed payload. The server's description of the cookie (owner, permission, access
 * window, device name...) comes with it in the sync and is kept in the other columns.
 */
final class AuthCookie implements DatabaseRecord {

    static final String TABLE = "tr_cookie";

    private static final int KEY_OFFSET = 15;
    private static final int KEY_LENGTH = 18;

    private Long rowId;
    private Integer cookieNumber;
    /**
     * Minus one marks a type not yet known; loadFromCursor maps a NULL column to it, and applyData
     * only takes the type byte from raw data while it is negative.
     */
    private int type = -1;
    private Long serialNumber;
    private Long systemCode;
    /**
     * Raw cookie bytes as received; getData and getRawCookie both return this same array, and
     * getKeyBytes copies the key out of it.
     */
    private byte[] data;
    /**
     * Milliseconds, with zero standing for no time; getStartDate and getEndDate report zero as
     * null.
     */
    private long startTime;
    private long endTime;
    // version 5
    private Long ownerId;
    private String ownerName;
    private Boolean systemWideAccess;
    private Integer permissionType;
    // version 8
    private String deviceName;
    private String deviceDescription;
    private String accessCategory;
    private String accessCategoryDescription;
    private Long permissionId;
    private String permissionName;
    private String permissionDescription;
    private Long accessStartDate;
    private Long accessEndDate;
    private String cardCategoryName;
    private String cardCategoryDescription;
    // version 9
    private String setId;
    private Double latitude;
    private Double longitude;
    // version 13
    private Integer cookieType;
    private Integer cookieSubType;
    // version 14
    private byte[] payload;
    /**
     * Zero when unset, both after clear and when the column is NULL on load.
     */
    private int payloadType;
    /**
     * When non-null, these flags override the type-code rules in hasDevicePermission and
     * hasOwnerPermission, so an explicit false wins even over a matching type.
     */
    private Boolean devicePermission;
    private Boolean ownerPermission;

    /**
     * Final and handed out by reference from getMetaData and getMetaDataMap, so callers see and
     * change the live map that clear and setMetaData empty in place.
     */
    private final HashMap<String, String> metaData = new HashMap<>();

    AuthCookie() {
    }

    //region Columns

    private static final String[] COLUMNS_V1 = { "row_id", "number", "type", "serial_number", "system_code", "data", "start_time", "end_time" };
    /**
     * Each TYPES array is index-aligned with the COLUMNS array of the same version. getColumnNames
     * and getColumnTypes join them in the same order (8, 4, 11, 3, 2 and 4 entries, 32 in all), so
     * adding a name to one array without the other shifts every later pairing.
     */
    private static final String[] TYPES_V1 = { "INTEGER PRIMARY KEY AUTOINCREMENT", "INTEGER(8)", "INTEGER(4)", "INTEGER(8)", "INTEGER(8)", "BLOB", "INTEGER(8)", "INTEGER(8)" };
    private static final String[] COLUMNS_V5 = { "owner_id", "owner_name", "system_wide_access", "permission_type" };
    private static final String[] TYPES_V5 = { "INTEGER(8)", "TEXT", "INTEGER(1)", "INTEGER(4)" };
    private static final String[] COLUMNS_V8 = { "device_name", "device_description", "access_category", "access_category_description",
            "permission_id", "permission_name", "permission_description", "access_start_date", "access_end_date",
            "card_category_name", "card_category_description" };
    private static final String[] TYPES_V8 = { "TEXT", "TEXT", "TEXT", "TEXT", "INTEGER(8)", "TEXT", "TEXT", "INTEGER(8)", "INTEGER(8)", "TEXT", "TEXT" };
    private static final String[] COLUMNS_V9 = { "set_id", "latitude", "longitude" };
    private static final String[] TYPES_V9 = { "TEXT", "REAL", "REAL" };
    private static final String[] COLUMNS_V13 = { "protobuf_type", "protobuf_auth_type" };
    private static final String[] TYPES_V13 = { "INTEGER(4)", "INTEGER(4)" };
    private static final String[] COLUMNS_V14 = { "payload", "payload_type", "has_device_permission", "has_owner_permission" };
    private static final String[] TYPES_V14 = { "BLOB", "INTEGER(4)", "INTEGER(1)", "INTEGER(1)" };

    /**
     * Flattens the arrays in argument order into a fresh array on each call, so a caller that
     * modifies the result does not touch the constants.
     */
    private static String[] concat(String[]... parts) {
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
        // Groups are joined oldest first, exactly as in getColumnTypes, so index i of both results
        // describes the same column.
        return concat(COLUMNS_V1, COLUMNS_V5, COLUMNS_V8, COLUMNS_V9, COLUMNS_V13, COLUMNS_V14);
    }

    @Override
    public String[] getColumnTypes() {
        return concat(TYPES_V1, TYPES_V5, TYPES_V8, TYPES_V9, TYPES_V13, TYPES_V14);
    }

    @Override
    public String getPrimaryKeyColumn() {
        return "row_id";
    }

    @Override
    public String getWhereClause() {
        return "row_id = ?";
    }

    @Override
    public String[] whereArgs() {
        // rowId is only assigned by loadFromCursor, so these arguments identify a stored row only
        // for a record that was read back from the database.
        return new String[] { String.valueOf(rowId) };
    }

    /**
     * Each upgrade adds exactly one version group's columns with their types, and the matching
     * downgrade drops the same names.
     */
    static ArrayList<String> upgradeToVersion5() {
        return SqlBuilder.addColumns(TABLE, COLUMNS_V5, TYPES_V5);
    }

    static ArrayList<String> downgradeFromVersion5() {
        return SqlBuilder.dropColumns(TABLE, COLUMNS_V5);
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

    static ArrayList<String> upgradeToVersion13() {
        return SqlBuilder.addColumns(TABLE, COLUMNS_V13, TYPES_V13);
    }

    static ArrayList<String> downgradeFromVersion13() {
        return SqlBuilder.dropColumns(TABLE, COLUMNS_V13);
    }

    static ArrayList<String> upgradeToVersion14() {
        return SqlBuilder.addColumns(TABLE, COLUMNS_V14, TYPES_V14);
    }

    static ArrayList<String> downgradeFromVersion14() {
        return SqlBuilder.dropColumns(TABLE, COLUMNS_V14);
    }

    //endregion

    //region Reading and writing

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // row_id is left out so SQLite assigns it.
        ContentValuesUtils.put(values, "number", cookieNumber);
        // An unknown type is written as -1 rather than NULL, and loadFromCursor reads either one
        // back as -1.
        ContentValuesUtils.put(values, "type", type);
        ContentValuesUtils.put(values, "serial_number", serialNumber);
        ContentValuesUtils.put(values, "system_code", systemCode);
        ContentValuesUtils.put(values, "data", data);
        ContentValuesUtils.put(values, "start_time", startTime);
        ContentValuesUtils.put(values, "end_time", endTime);
        ContentValuesUtils.put(values, "owner_id", ownerId);
        ContentValuesUtils.put(values, "owner_name", ownerName);
        ContentValuesUtils.put(values, "system_wide_access", systemWideAccess);
        ContentValuesUtils.put(values, "permission_type", permissionType);
        ContentValuesUtils.put(values, "device_name", deviceName);
        ContentValuesUtils.put(values, "device_description", deviceDescription);
        ContentValuesUtils.put(values, "access_category", accessCategory);
        ContentValuesUtils.put(values, "access_category_description", accessCategoryDescription);
        ContentValuesUtils.put(values, "permission_id", permissionId);
        ContentValuesUtils.put(values, "permission_name", permissionName);
        ContentValuesUtils.put(values, "permission_description", permissionDescription);
        ContentValuesUtils.put(values, "access_start_date", accessStartDate);
        ContentValuesUtils.put(values, "access_end_date", accessEndDate);
        ContentValuesUtils.put(values, "card_category_name", cardCategoryName);
        ContentValuesUtils.put(values, "card_category_description", cardCategoryDescription);
        ContentValuesUtils.put(values, "set_id", setId);
        ContentValuesUtils.put(values, "latitude", latitude);
        ContentValuesUtils.put(values, "longitude", longitude);
        ContentValuesUtils.put(values, "protobuf_type", cookieType);
        ContentValuesUtils.put(values, "protobuf_auth_type", cookieSubType);
        ContentValuesUtils.put(values, "payload", payload);
        // payloadType is primitive, so 0 is written even when it was never set.
        ContentValuesUtils.put(values, "payload_type", payloadType);
        ContentValuesUtils.put(values, "has_device_permission", devicePermission);
        ContentValuesUtils.put(values, "has_owner_permission", ownerPermission);
        // The meta data map has no column and is not part of the written values.
        return values;
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        // Each column is looked up by name through CursorReader; metaData is not touched and keeps
        // whatever an earlier fill left in it.
        rowId = CursorReader.getLong(cursor, "row_id");
        Long number = CursorReader.getLong(cursor, "number");
        // The number is read as a Long and narrowed to int, with NULL staying null.
        cookieNumber = number != null ? number.intValue() : null;
        Integer storedType = CursorReader.getInt(cursor, "type");
        // A NULL type becomes -1, so a later applyData can still derive it from raw bytes.
        type = storedType != null ? storedType : -1;
        serialNumber = CursorReader.getLong(cursor, "serial_number");
        systemCode = CursorReader.getLong(cursor, "system_code");
        data = CursorReader.readBytes(cursor, "data");
        // Both time columns fall back to zero when NULL, to fit the primitive fields.
        startTime = NullSafeDefaults.longOrZero(CursorReader.getLong(cursor, "start_time"));
        endTime = NullSafeDefaults.longOrZero(CursorReader.getLong(cursor, "end_time"));
        ownerId = CursorReader.getLong(cursor, "owner_id");
        ownerName = CursorReader.getString(cursor, "owner_name");
        systemWideAccess = CursorReader.getBoolean(cursor, "system_wide_access");
        permissionType = CursorReader.getInt(cursor, "permission_type");
        deviceName = CursorReader.getString(cursor, "device_name");
        deviceDescription = CursorReader.getString(cursor, "device_description");
        accessCategory = CursorReader.getString(cursor, "access_category");
        accessCategoryDescription = CursorReader.getString(cursor, "access_category_description");
        permissionId = CursorReader.getLong(cursor, "permission_id");
        permissionName = CursorReader.getString(cursor, "permission_name");
        permissionDescription = CursorReader.getString(cursor, "permission_description");
        accessStartDate = CursorReader.getLong(cursor, "access_start_date");
        accessEndDate = CursorReader.getLong(cursor, "access_end_date");
        cardCategoryName = CursorReader.getString(cursor, "card_category_name");
        cardCategoryDescription = CursorReader.getString(cursor, "card_category_description");
        setId = CursorReader.getString(cursor, "set_id");
        latitude = CursorReader.getDouble(cursor, "latitude");
        longitude = CursorReader.getDouble(cursor, "longitude");
        cookieType = CursorReader.getInt(cursor, "protobuf_type");
        cookieSubType = CursorReader.getInt(cursor, "protobuf_auth_type");
        payload = CursorReader.readBytes(cursor, "payload");
        payloadType = NullSafeDefaults.intOrZero(CursorReader.getInt(cursor, "payload_type"));
        devicePermission = CursorReader.getBoolean(cursor, "has_device_permission");
        ownerPermission = CursorReader.getBoolean(cursor, "has_owner_permission");
    }

    /**
     * Fills every field from one cookie object of a sync body. Fields absent from the object are
     * cleared; unknown names are skipped. Binary values are Base64, dates ISO-8601 UTC text or
     * milliseconds.
     */
    void fillFromJsonReader(@NonNull JsonReader reader) {
        // Clearing first means a field missing from this object ends up null, zero or -1 instead
        // of keeping a value from an earlier fill, and rowId is dropped as well.
        clear();
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // A JSON null leaves the field in its cleared state; the value is skipped so the
                // reader moves on to the next name.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    continue;
                }
                switch (name) {
                    case "CookieNum": cookieNumber = reader.nextInt(); break;
                    case "Type": type = reader.nextInt(); break;
                    case "SerialNumber": serialNumber = reader.nextLong(); break;
                    case "SystemCode": systemCode = reader.nextLong(); break;
                    // Data is only Base64-decoded here; number, type and serial or system code are
                    // not derived from it unless applyData is called afterwards.
                    case "Data": data = decode(reader.nextString()); break;
                    // readDate accepts either a millisecond number or date text; a result of 0
                    // counts as no time for getStartDate and getEndDate.
                    case "StartTime": startTime = readDate(reader); break;
                    case "EndTime": endTime = readDate(reader); break;
                    case "OwnerId": ownerId = reader.nextLong(); break;
                    case "OwnerName": ownerName = reader.nextString(); break;
                    case "SystemWideAccess": systemWideAccess = reader.nextBoolean(); break;
                    case "PermissionType": permissionType = reader.nextInt(); break;
                    case "DeviceName": deviceName = reader.nextString(); break;
                    case "DeviceDescription": deviceDescription = reader.nextString(); break;
                    case "AccessCategory": accessCategory = reader.nextString(); break;
                    case "AccessCategoryDescription": accessCategoryDescription = reader.nextString(); break;
                    case "PermissionId": permissionId = reader.nextLong(); break;
                    case "PermissionName": permissionName = reader.nextString(); break;
                    case "PermissionDescription": permissionDescription = reader.nextString(); break;
                    // These fields are boxed, so a 0 from readDate is stored as 0 and not as null.
                    case "AccessStartDate": accessStartDate = readDate(reader); break;
                    case "AccessEndDate": accessEndDate = readDate(reader); break;
                    case "CardCategoryName": cardCategoryName = reader.nextString(); break;
                    case "CardCategoryDescription": cardCategoryDescription = reader.nextString(); break;
                    case "SetId": setId = reader.nextString(); break;
                    case "Latitude": latitude = reader.nextDouble(); break;
                    case "Longitude": longitude = reader.nextDouble(); break;
                    case "ProtobufType": cookieType = reader.nextInt(); break;
                    case "AuthType": cookieSubType = reader.nextInt(); break;
                    case "Payload": payload = decode(reader.nextString()); break;
                    case "PayloadType": payloadType = reader.nextInt(); break;
                    case "HasDevicePermission": devicePermission = reader.nextBoolean(); break;
                    case "HasOwnerPermission": ownerPermission = reader.nextBoolean(); break;
                    // Entries go into the map that clear has just emptied; a JSON null becomes a
                    // null value under its key, and a numeric value is taken in its text form by
                    // nextString.
                    case "MetaData":
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String key = reader.nextName();
                            if (reader.peek() == JsonToken.NULL) {
                                reader.skipValue();
                                metaData.put(key, null);
                            } else {
                                metaData.put(key, reader.nextString());
                            }
                        }
                        reader.endObject();
                        break;
                    // Unknown names are skipped whole, including nested objects or arrays.
                    default:
                        reader.skipValue();
                        break;
                }
            }
            reader.endObject();
        } catch (Exception e) {
            TRLog.logError(AuthCookie.class, "fillFromJsonReader", e);
        }
    }

    private static long readDate(@NonNull JsonReader reader) throws java.io.IOException {
        // A numeric date is taken as milliseconds unchanged, so 1000 stays 1000.
        if (reader.peek() == JsonToken.NUMBER) {
            return reader.nextLong();
        }
        // Date text is wrapped in a one-entry JSONObject under the key d so that
        // JsonFieldReader.getDateMillis can parse it like any other JSON field.
        org.json.JSONObject holder = new org.json.JSONObject();
        try {
            holder.put("d", reader.nextString());
        } catch (org.json.JSONException e) {
            // A failure to store the text yields 0, the same value that marks an unset time.
            return 0L;
        }
        return JsonFieldReader.getDateMillis(holder, "d");
    }

    @Nullable
    private static byte[] decode(@Nullable String text) {
        // With Base64.DEFAULT, malformed input makes Base64.decode throw IllegalArgumentException,
        // which the catch in fillFromJsonReader absorbs.
        return text != null ? Base64.decode(text, Base64.DEFAULT) : null;
    }

    /**
     * Takes the raw cookie bytes. A legacy cookie also yields its number, type and, by type, its
     * system code or serial; a protobuf cookie without a separate payload uses them as payload.
     */
    void applyData(@Nullable byte[] raw) {
        // The bytes are stored even when nothing can be derived from them, and null clears data
        // without touching any other field.
        data = raw;
        if (raw == null) {
            return;
        }
        // A protobuf cookie keeps a payload that arrived separately and only falls back to the raw
        // bytes; no number, type or code is read from them.
        if (isProtobufCookie()) {
            if (payload == null) {
                payload = raw;
            }
            return;
        }
        // Fields that are already set, from JSON or the database, take precedence over the bytes.
        // Four bytes are required although only the first three are read here. Example: raw
        // beginning 0x01 0x02 0x31 with type -1 sets type to 0x31 = 49, and the number comes from
        // bytes 0 and 1 through ByteCodec.
        if (raw.length >= 4) {
            if (cookieNumber == null) {
                cookieNumber = ByteCodec.readUInt16(1, raw, 0);
            }
            // Only a negative type counts as unknown, so a stored type of 0 is kept.
            if (type < 0) {
                type = raw[2] & 0xff;
            }
        }
        // Bytes 4 to 7 hold the system code for types 49 and 51 and the serial for types 48 and
        // 52; any other type, or a value already present, leaves both untouched. Example: type 48,
        // serialNumber null and 10 bytes of data set serialNumber from bytes 4 to 7.
        if (raw.length >= 8) {
            if ((type == 49 || type == 51) && systemCode == null) {
                systemCode = ByteCodec.readUInt32(1, raw, 4);
            } else if ((type == 48 || type == 52) && serialNumber == null) {
                serialNumber = ByteCodec.readUInt32(1, raw, 4);
            }
        }
    }

    /**
     * Resets every field to the defaults of a fresh instance, including type -1 and payloadType 0,
     * and empties the final meta data map in place.
     */
    private void clear() {
        rowId = null;
        cookieNumber = null;
        type = -1;
        serialNumber = null;
        systemCode = null;
        data = null;
        startTime = 0;
        endTime = 0;
        ownerId = null;
        ownerName = null;
        systemWideAccess = null;
        permissionType = null;
        deviceName = null;
        deviceDescription = null;
        accessCategory = null;
        accessCategoryDescription = null;
        permissionId = null;
        permissionName = null;
        permissionDescription = null;
        accessStartDate = null;
        accessEndDate = null;
        cardCategoryName = null;
        cardCategoryDescription = null;
        setId = null;
        latitude = null;
        longitude = null;
        cookieType = null;
        cookieSubType = null;
        payload = null;
        payloadType = 0;
        devicePermission = null;
        ownerPermission = null;
        metaData.clear();
    }

    //endregion

    //region Accessors

    boolean isProtobufCookie() {
        // Only the presence of a protobuf type decides this; payload and sub type are not
        // consulted.
        return cookieType != null;
    }

    @Nullable
    byte[] getData() {
        return data;
    }

    @Nullable
    byte[] getRawCookie() {
        // Returns the same array as getData, without a copy.
        return data;
    }

    void setRawCookie(@Nullable byte[] raw) {
        // Goes through applyData, so setting bytes also derives the number, type and code where
        // they are still unset.
        applyData(raw);
    }

    /** The 18-byte key at offset 15 of the cookie data, or null when the data is too short. */
    @Nullable
    byte[] getKeyBytes() {
        // Needs at least 33 bytes (15 + 18), so a 32-byte array returns null. The key is copied
        // into a new array, so changing it leaves data unchanged.
        if (data == null || data.length < KEY_OFFSET + KEY_LENGTH) {
            return null;
        }
        byte[] key = new byte[KEY_LENGTH];
        ByteCodec.copyBytes(data, KEY_OFFSET, key, 0, KEY_LENGTH);
        return key;
    }

    @Nullable
    Integer getCookieNumber() {
        return cookieNumber;
    }

    int getType() {
        return type;
    }

    /** The protobuf type, or null for a legacy cookie. */
    @Nullable
    Integer getCookieType() {
        return cookieType;
    }

    void setCookieType(int cookieType) {
        // From here on isProtobufCookie is true and later applyData calls keep the bytes as
        // payload; fields already derived from legacy bytes stay as they are.
        this.cookieType = cookieType;
    }

    @Nullable
    Integer getCookieSubType() {
        return cookieSubType;
    }

    @Nullable
    byte[] getPayload() {
        return payload;
    }

    int getPayloadType() {
        return payloadType;
    }

    @Nullable
    Long getSerialNumber() {
        return serialNumber;
    }

    @Nullable
    Long getSystemCode() {
        return systemCode;
    }

    long getStartTime() {
        return startTime;
    }

    long getEndTime() {
        return endTime;
    }

    @Nullable
    Long getStartDate() {
        // Zero, the value for an unset or NULL time, is reported as null.
        return startTime != 0 ? startTime : null;
    }

    @Nullable
    Long getEndDate() {
        return endTime != 0 ? endTime : null;
    }

    @Nullable
    Long getOwnerId() {
        return ownerId;
    }

    @Nullable
    String getOwnerName() {
        return ownerName;
    }

    @Nullable
    Boolean isSystemWideAccess() {
        return systemWideAccess;
    }

    @Nullable
    Integer getPermissionType() {
        return permissionType;
    }

    @Nullable
    String getDeviceName() {
        return deviceName;
    }

    @Nullable
    String getDeviceDescription() {
        return deviceDescription;
    }

    @Nullable
    String getAccessCategory() {
        return accessCategory;
    }

    @Nullable
    String getAccessCategoryDescription() {
        return accessCategoryDescription;
    }

    @Nullable
    Long getPermissionId() {
        return permissionId;
    }

    @Nullable
    String getPermissionName() {
        return permissionName;
    }

    @Nullable
    String getPermissionDescription() {
        return permissionDescription;
    }

    @Nullable
    Long getAccessStartDate() {
        return accessStartDate;
    }

    @Nullable
    Long getAccessEndDate() {
        return accessEndDate;
    }

    @Nullable
    String getCardCategoryName() {
        return cardCategoryName;
    }

    @Nullable
    String getCardCategoryDescription() {
        return cardCategoryDescription;
    }

    @Nullable
    String getSetId() {
        return setId;
    }

    @Nullable
    Double getLatitude() {
        return latitude;
    }

    @Nullable
    Double getLongitude() {
        return longitude;
    }

    /** A device (serial) permission: legacy types 48 and 52, protobuf sub type 53, or as flagged. */
    boolean hasDevicePermission() {
        if (devicePermission != null) {
            return devicePermission;
        }
        // Without an explicit flag, legacy type 48 or 52 or sub type 53 counts. Example: type -1
        // with sub type 53 returns true, while devicePermission set to false returns false even
        // for type 48.
        return type == 48 || type == 52 || (cookieSubType != null && cookieSubType == 53);
    }

    /** An owner (system code) permission: legacy types 49 and 51, protobuf sub type 54, or as flagged. */
    boolean hasOwnerPermission() {
        if (ownerPermission != null) {
            return ownerPermission;
        }
        // Example: a cookie of type 51 with no flag returns true, and ownerPermission set to false
        // returns false whatever the type or sub type.
        return type == 49 || type == 51 || (cookieSubType != null && cookieSubType == 54);
    }

    @NonNull
    HashMap<String, String> getMetaData() {
        return metaData;
    }

    @NonNull
    HashMap<String, String> getMetaDataMap() {
        return metaData;
    }

    void setMetaData(@Nullable List<CookieRecord> records) {
        // Replaces the whole map; a null list leaves it empty, and a repeated key keeps the value
        // of the last record.
        metaData.clear();
        if (records != null) {
            for (CookieRecord record : records) {
                metaData.put(record.getKey(), record.getValue());
            }
        }
    }

    @NonNull
    @Override
    public String toString() {
        // Locale.US keeps number formatting independent of the device locale; unset boxed fields
        // print as null and data is shown as hex.
        return String.format(Locale.US, "AuthCookie number: %s, type: %d, protobufType: %s, serial: %s, systemCode: %s, data: %s",
                cookieNumber, type, cookieType, serialNumber, systemCode, StringTools.byteToHex(data));
    }

    //endregion
}
