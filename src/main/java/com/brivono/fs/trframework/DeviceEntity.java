/*
 * Holds one device's settings as a database row and as a JSON object, with parallel column-name
 * and JSON-key constants for each field. getColumnNames and getColumnTypes list the same 19
 * columns in the same order, and toContentValues and loadFromCursor write and read those columns
 * by name. Three factories build entities from broker settings: createVersionEntity carries only
 * serial number and firmware summary, fromBrokerConfig carries beacon and iBeacon settings, and
 * fromInstallRequest carries owner, device name and replacement data. fieldList records which JSON
 * keys a factory filled, as a comma-separated string.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused", "SameParameterValue"})
class DeviceEntity implements DatabaseRecord, JsonSerializable {

    // Database column names; each must keep its place in getColumnNames to line up with
    // getColumnTypes.
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_OWNER_ID = "owner_id";
    private static final String COLUMN_SERIAL_NUMBER = "serial_number";
    private static final String COLUMN_SYSTEM_CODE = "system_code";
    private static final String COLUMN_DEVICE_NAME_ID = "device_name_id";
    private static final String COLUMN_BEACON_PERIOD_MS = "beacon_period_ms";
    private static final String COLUMN_BEACON_TX_POWER = "beacon_tx_power";
    private static final String COLUMN_REPLACEMENT_REASON = "replacement_reason";
    private static final String COLUMN_FIRMWARE_VERSION = "firmware_set_version";
    private static final String COLUMN_FIELD_LIST = "field_list";
    private static final String COLUMN_EVENT_DATA_ENABLED = "event_data_enabled";
    private static final String COLUMN_IBEACON_ENABLED = "ibeacon_enabled";
    private static final String COLUMN_IBEACON_UUID = "ibeacon_uuid";
    private static final String COLUMN_IBEACON_MAJOR = "ibeacon_major";
    private static final String COLUMN_IBEACON_MINOR = "ibeacon_minor";
    private static final String COLUMN_IBEACON_POWER = "ibeacon_power";
    private static final String COLUMN_IBEACON_MAC = "ibeacon_mac";
    private static final String COLUMN_MAC_ADDRESS = "mac_address";
    private static final String COLUMN_UPI = "upi";

    // JSON keys used by toJsonObject; the same strings are joined into fieldList.
    private static final String JSON_OWNER_ID = "OwnerID";
    private static final String JSON_SERIAL_NUMBER = "SerialNumber";
    private static final String JSON_SYSTEM_CODE = "SystemCode";
    private static final String JSON_DEVICE_NAME_ID = "DeviceName_ID";
    private static final String JSON_BEACON_PERIOD_MS = "BeaconPeriodMs";
    private static final String JSON_BEACON_TX_POWER = "BeaconTransmitPowerPercentage";
    private static final String JSON_REPLACEMENT_REASON = "ReplacementReason";
    private static final String JSON_FIRMWARE_VERSION = "Version";
    private static final String JSON_FIELD_LIST = "FieldList";
    private static final String JSON_EVENT_DATA_ENABLED = "EventDataEnabled";
    private static final String JSON_IBEACON_ENABLED = "iBeaconEnabled";
    private static final String JSON_IBEACON_UUID = "iBeaconUUID";
    private static final String JSON_IBEACON_MAJOR = "iBeaconMajorVer";
    private static final String JSON_IBEACON_MINOR = "iBeaconMinorVer";
    private static final String JSON_IBEACON_POWER = "iBeaconPower";
    private static final String JSON_IBEACON_MAC = "iBeaconMac";
    private static final String JSON_MAC_ADDRESS = "MACAddress";
    private static final String JSON_UPI = "UPI";

    // Row key; its column type makes the database assign it when it is absent.
    private Long id;

    private Long ownerId;

    private Long serialNumber;

    private Long systemCode;

    private Long deviceNameId;

    private Integer beaconPeriodMs;

    private Integer beaconTxPower;

    private String replacementReason;

    // Filled from TRBrokerConfig.getFirmwareVersionSummary by createVersionEntity and
    // fromInstallRequest.
    private String firmwareSetVersion;

    // Comma-separated JSON key names, such as "Version" from createVersionEntity.
    private String fieldList;

    // Text, not a flag: fromBrokerConfig stores "Encrypted", "Enabled" or "Disabled".
    private String eventDataEnabled;

    private Boolean ibeaconEnabled;

    private String ibeaconUuid;

    private Integer ibeaconMajor;

    private Integer ibeaconMinor;

    // Kept as a Byte but stored in an INTEGER(4) column.
    private Byte ibeaconPower;

    private String ibeaconMac;

    private String macAddress;

    private Long upi;

    @Override
    public final String getTableName() {
        return "tr_device_entity";
    }

    @Override
    public final String getWhereClause() {
        // Yields "id = ?", with the id filled in by whereArgs.
        return String.format("%s = ?", COLUMN_ID);
    }

    @Override
    public final String[] whereArgs() {
        // String.valueOf turns a null id into the text "null".
        return new String[] { String.valueOf(getId()) };
    }

    @Override
    public final String getExtraSql() {
        return null;
    }

    @Override
    public String[] getColumnTypes() {
        // Index i here is the type of column i in getColumnNames; for example index 11,
        // INTEGER(1), is ibeacon_enabled.
        return new String[] {
                "INTEGER PRIMARY KEY AUTOINCREMENT",
                "INTEGER(8)",
                "INTEGER(8)",
                "INTEGER(8)",
                "INTEGER(8)",
                "INTEGER(4)",
                "INTEGER(4)",
                "TEXT",
                "TEXT",
                "TEXT",
                "TEXT",
                "INTEGER(1)",
                "TEXT",
                "INTEGER(4)",
                "INTEGER(4)",
                "INTEGER(4)",
                "TEXT",
                "TEXT",
                "INTEGER(8)"
        };
    }

    @Override
    public String[] getColumnNames() {
        return new String[] {
                COLUMN_ID,
                COLUMN_OWNER_ID,
                COLUMN_SERIAL_NUMBER,
                COLUMN_SYSTEM_CODE,
                COLUMN_DEVICE_NAME_ID,
                COLUMN_BEACON_PERIOD_MS,
                COLUMN_BEACON_TX_POWER,
                COLUMN_REPLACEMENT_REASON,
                COLUMN_FIRMWARE_VERSION,
                COLUMN_FIELD_LIST,
                COLUMN_EVENT_DATA_ENABLED,
                COLUMN_IBEACON_ENABLED,
                COLUMN_IBEACON_UUID,
                COLUMN_IBEACON_MAJOR,
                COLUMN_IBEACON_MINOR,
                COLUMN_IBEACON_POWER,
                COLUMN_IBEACON_MAC,
                COLUMN_MAC_ADDRESS,
                COLUMN_UPI
        };
    }

    @NonNull
    @Override
    public final JSONObject toJsonObject() {
        // Keys are written in this order; systemCode is hex-encoded to 8 digits and the iBeacon
        // major and minor to 4 digits each.
        final JSONObject output = new JSONObject();

        // The system code is only written when it is set
        JsonFieldReader.put(output, JSON_OWNER_ID, getOwnerId());
        JsonFieldReader.put(output, JSON_SERIAL_NUMBER, getSerialNumber());
        if (systemCode != null) {
            // Example: a systemCode of 255 is written as StringTools.toHex(255, 8).
            JsonFieldReader.put(output, JSON_SYSTEM_CODE, StringTools.toHex(systemCode, 8));
        }
        JsonFieldReader.put(output, JSON_DEVICE_NAME_ID, getDeviceNameId());
        JsonFieldReader.put(output, JSON_BEACON_PERIOD_MS, getBeaconPeriodMs());
        JsonFieldReader.put(output, JSON_BEACON_TX_POWER, getBeaconTxPower());
        JsonFieldReader.put(output, JSON_REPLACEMENT_REASON, getReplacementReason());
        // Reads the field directly rather than through getFirmwareSetVersion, with the same value.
        JsonFieldReader.put(output, JSON_FIRMWARE_VERSION, firmwareSetVersion);
        JsonFieldReader.put(output, JSON_FIELD_LIST, getFieldList());
        JsonFieldReader.put(output, JSON_EVENT_DATA_ENABLED, getEventDataEnabled());
        JsonFieldReader.put(output, JSON_IBEACON_ENABLED, getIbeaconEnabled());
        JsonFieldReader.put(output, JSON_IBEACON_UUID, getIbeaconUuid());
        JsonFieldReader.put(output, JSON_IBEACON_MAJOR, StringTools.toHex(ibeaconMajor, 4));
        JsonFieldReader.put(output, JSON_IBEACON_MINOR, StringTools.toHex(ibeaconMinor, 4));
        JsonFieldReader.put(output, JSON_IBEACON_POWER, getIbeaconPower());
        JsonFieldReader.put(output, JSON_IBEACON_MAC, getIbeaconMac());
        JsonFieldReader.put(output, JSON_MAC_ADDRESS, getMacAddress());
        JsonFieldReader.put(output, JSON_UPI, getUpi());

        // Return the output...
        return output;
    }

    @Override
    public void loadFromCursor(Cursor item) {
        // Each column is read by its name, mirroring toContentValues.
        id = CursorReader.getLong(item, COLUMN_ID);
        ownerId = CursorReader.getLong(item, COLUMN_OWNER_ID);
        serialNumber = CursorReader.getLong(item, COLUMN_SERIAL_NUMBER);
        systemCode = CursorReader.getLong(item, COLUMN_SYSTEM_CODE);
        deviceNameId = CursorReader.getLong(item, COLUMN_DEVICE_NAME_ID);
        beaconPeriodMs = CursorReader.getInt(item, COLUMN_BEACON_PERIOD_MS);
        beaconTxPower = CursorReader.getInt(item, COLUMN_BEACON_TX_POWER);
        replacementReason = CursorReader.getString(item, COLUMN_REPLACEMENT_REASON);
        firmwareSetVersion = CursorReader.getString(item, COLUMN_FIRMWARE_VERSION);
        fieldList = CursorReader.getString(item, COLUMN_FIELD_LIST);
        eventDataEnabled = CursorReader.getString(item, COLUMN_EVENT_DATA_ENABLED);
        // Reads the INTEGER(1) column back into a Boolean.
        ibeaconEnabled = CursorReader.getBoolean(item, COLUMN_IBEACON_ENABLED);
        ibeaconUuid = CursorReader.getString(item, COLUMN_IBEACON_UUID);
        ibeaconMajor = CursorReader.getInt(item, COLUMN_IBEACON_MAJOR);
        ibeaconMinor = CursorReader.getInt(item, COLUMN_IBEACON_MINOR);
        ibeaconPower = CursorReader.getByte(item, COLUMN_IBEACON_POWER);
        ibeaconMac = CursorReader.getString(item, COLUMN_IBEACON_MAC);
        macAddress = CursorReader.getString(item, COLUMN_MAC_ADDRESS);
        upi = CursorReader.getLong(item, COLUMN_UPI);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues result = new ContentValues();
        // Includes the id, so an insert with a set id keeps that key.
        ContentValuesUtils.put(result, COLUMN_ID, getId());
        ContentValuesUtils.put(result, COLUMN_OWNER_ID, getOwnerId());
        ContentValuesUtils.put(result, COLUMN_SERIAL_NUMBER, getSerialNumber());
        ContentValuesUtils.put(result, COLUMN_SYSTEM_CODE, getSystemCode());
        ContentValuesUtils.put(result, COLUMN_DEVICE_NAME_ID, getDeviceNameId());
        ContentValuesUtils.put(result, COLUMN_BEACON_PERIOD_MS, getBeaconPeriodMs());
        ContentValuesUtils.put(result, COLUMN_BEACON_TX_POWER, getBeaconTxPower());
        ContentValuesUtils.put(result, COLUMN_REPLACEMENT_REASON, getReplacementReason());
        ContentValuesUtils.put(result, COLUMN_FIRMWARE_VERSION, getFirmwareSetVersion());
        ContentValuesUtils.put(result, COLUMN_FIELD_LIST, getFieldList());
        ContentValuesUtils.put(result, COLUMN_EVENT_DATA_ENABLED, getEventDataEnabled());
        ContentValuesUtils.put(result, COLUMN_IBEACON_ENABLED, getIbeaconEnabled());
        ContentValuesUtils.put(result, COLUMN_IBEACON_UUID, getIbeaconUuid());
        ContentValuesUtils.put(result, COLUMN_IBEACON_MAJOR, getIbeaconMajor());
        ContentValuesUtils.put(result, COLUMN_IBEACON_MINOR, getIbeaconMinor());
        ContentValuesUtils.put(result, COLUMN_IBEACON_POWER, getIbeaconPower());
        ContentValuesUtils.put(result, COLUMN_IBEACON_MAC, getIbeaconMac());
        ContentValuesUtils.put(result, COLUMN_MAC_ADDRESS, getMacAddress());
        ContentValuesUtils.put(result, COLUMN_UPI, getUpi());
        return result;
    }

    @Override
    public String toString() {
        try {
            // Locale.US keeps the digits ASCII; for example id 5, serial 1234 and systemCode 255
            // give "id: 5, serialNumber: 1234, systemCode: FF". Formatter prints "null" for null
            // arguments, and any other failure falls back to Object.toString.
            return String.format(Locale.US, "id: %d, serialNumber: %d, systemCode: %X", id, serialNumber, systemCode);
        } catch (Exception e) {
            return super.toString();
        }
    }

    Long getId() {
        return id;
    }

    Long getOwnerId() {
        return ownerId;
    }

    Long getSerialNumber() {
        return serialNumber;
    }

    Long getSystemCode() {
        return systemCode;
    }

    Long getDeviceNameId() {
        return deviceNameId;
    }

    Integer getBeaconPeriodMs() {
        return beaconPeriodMs;
    }

    Integer getBeaconTxPower() {
        return beaconTxPower;
    }

    String getReplacementReason() {
        return replacementReason;
    }

    String getFirmwareSetVersion() {
        return firmwareSetVersion;
    }

    String getFieldList() {
        return fieldList;
    }

    String getEventDataEnabled() {
        return eventDataEnabled;
    }

    Boolean getIbeaconEnabled() {
        return ibeaconEnabled;
    }

    String getIbeaconUuid() {
        return ibeaconUuid;
    }

    Integer getIbeaconMajor() {
        return ibeaconMajor;
    }

    Integer getIbeaconMinor() {
        return ibeaconMinor;
    }

    Byte getIbeaconPower() {
        return ibeaconPower;
    }

    String getIbeaconMac() {
        return ibeaconMac;
    }

    String getMacAddress() {
        return macAddress;
    }

    Long getUpi() {
        return upi;
    }

    /**
     * creates a new entity with just the serial number and version information.
     * @param config The config containing the versions to load
     * @return The newly populated entity
     */
    @NonNull
    static DeviceEntity createVersionEntity(@NonNull final TRBrokerConfig config) {
        // Only three fields are set; every other field stays null.
        final DeviceEntity result = new DeviceEntity();
        result.serialNumber = config.serialNumber;
        result.firmwareSetVersion = config.getFirmwareVersionSummary();
        // Lists only the firmware version key as filled in.
        result.fieldList = JSON_FIRMWARE_VERSION;
        return result;
    }

    @NonNull
    static DeviceEntity fromBrokerConfig(@NonNull final TRBrokerConfig config) {
        // Collects the JSON keys of each field set below, in the order they are added.
        final ArrayList<String> fieldsLoaded = new ArrayList<>();
        final DeviceEntity entity = new DeviceEntity();

        entity.upi = config.upi;
        // Set to null explicitly, so toJsonObject leaves out SystemCode for this entity.
        entity.systemCode = null;
        entity.serialNumber = config.serialNumber;

        // beaconPeriodMs takes the value of getAdvertisingRatePerSecond as it stands.
        entity.beaconPeriodMs = config.getAdvertisingRatePerSecond();
        entity.beaconTxPower = config.txPower;
        fieldsLoaded.add(JSON_BEACON_PERIOD_MS);
        fieldsLoaded.add(JSON_BEACON_TX_POWER);

        // The event-data and iBeacon fields are filled, and named in the field list, only when the
        // config supports iBeacon; otherwise they stay null.
        if (config.isIBeaconIsSupported()) {
            // Encryption is checked before the event flag, so a config with both enabled gives
            // "Encrypted".
            if (config.isRmsEncryptionEnabled())
                entity.eventDataEnabled = "Encrypted";
            else if (config.isRmsEventEnabled())
                entity.eventDataEnabled = "Enabled";
            else
                entity.eventDataEnabled = "Disabled";
            entity.ibeaconEnabled = config.isIBeaconEnabled();
            // The UUID and MAC are stored as hex text made from the config's byte arrays.
            entity.ibeaconUuid = StringTools.byteToHex(config.iBeaconProximityUuid);
            entity.ibeaconMajor = config.iBeaconMajor;
            entity.ibeaconMinor = config.iBeaconMinor;
            entity.ibeaconPower = config.iBeaconTxPowerRef;
            entity.ibeaconMac = StringTools.byteToHex(config.iBeaconMacAddress);

            fieldsLoaded.add(JSON_EVENT_DATA_ENABLED);
            fieldsLoaded.add(JSON_IBEACON_ENABLED);
            fieldsLoaded.add(JSON_IBEACON_UUID);
            fieldsLoaded.add(JSON_IBEACON_POWER);
            fieldsLoaded.add(JSON_IBEACON_MAJOR);
            fieldsLoaded.add(JSON_IBEACON_MINOR);
            fieldsLoaded.add(JSON_IBEACON_MAC);
        }

        // The field list names the JSON fields that were filled in
        entity.fieldList = StringTools.join(fieldsLoaded, ",");

        // Example: a config without iBeacon support gives fieldList
        // "BeaconPeriodMs,BeaconTransmitPowerPercentage"; with support, seven more keys follow.
        return entity;
    }

    @NonNull
    static DeviceEntity fromInstallRequest(@NonNull final TRDeviceInstallRequest request) {
        // Takes the settings as they stand after programming, not before.
        final TRBrokerConfig brokerConfig = request.configAfterProgram;
        final DeviceEntity result = new DeviceEntity();
        result.serialNumber = brokerConfig.serialNumber;
        // request.owner is dereferenced here, so it must not be null.
        result.ownerId = request.owner.getId();
        // deviceNameId stays null unless the request names a device.
        result.deviceNameId = null;
        result.replacementReason = request.replacementReason;
        if (request.deviceName != null)
            result.deviceNameId = request.deviceName.getDeviceNameId();
        result.upi = brokerConfig.upi;
        result.firmwareSetVersion = brokerConfig.getFirmwareVersionSummary();
        result.beaconPeriodMs = brokerConfig.getAdvertisingRatePerSecond();
        result.beaconTxPower = brokerConfig.txPower;
        // fieldList and the iBeacon fields are left null here.
        return result;
    }

}
