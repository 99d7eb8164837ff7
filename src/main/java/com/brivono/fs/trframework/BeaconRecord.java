/*
 * Holds one beacon sighting and moves it between four shapes: a snapshot taken from a
 * BrokerPeripheral when the constructor runs, a row of the tr_beacon table written by
 * toContentValues and read back by loadFromCursor, a JSON object from toJsonObject, and a TRBeacon
 * from toBeacon. All four read the same nullable fields through the getters. The column-name and
 * column-type arrays are parallel by index. The row id exists only after a database round trip.
 */
package com.brivono.fs.trframework;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONObject;

class BeaconRecord implements DatabaseRecord, JsonSerializable {
	/**
	 * Null for a record built from a peripheral. It is set only by loadFromCursor from the
	 * database row, and whereArgs depends on it to address that row.
	 */
	private Long recordId;
	private Long timestamp;
	private String scanId;
	private String macAddress;
	private Integer rssi;
	private byte[] beaconData;
	private Long serialNumber;
	private Long systemCode;
	private Boolean fullBeacon;
	private Boolean background;
	private Boolean phoneLocked;
	private String frameworkVersion;
	private String osVersion;
	private String osPlatform;
	private Integer batteryCapacity;
	private Integer eventCounter;
	private byte[] eventData;
	private Boolean doorUnlocked;
	private Boolean doorOpen;
	private Boolean deadbolt;
	private Boolean rtcReset;

	/**
	 * Leaves every field null so that loadFromCursor or the setters can fill it from a stored row.
	 */
	BeaconRecord(){}
	
	/**
	 * Captures a live sighting: the time, the peripheral's identity, scan record and signal
	 * strength, and the app's background and lock state. Scan id, framework version, OS version,
	 * OS platform and the record id are not set here and stay null until their setters run.
	 */
	BeaconRecord(@NonNull BrokerPeripheral brokerPeripheral) {
		// Wall-clock milliseconds since the epoch, taken when this record is built.
		setTimestamp(Long.valueOf(System.currentTimeMillis()));

		setMacAddress(brokerPeripheral.getAddress());
		setFullBeacon(brokerPeripheral.hasValidIds());
		setSystemCode(brokerPeripheral.getBrokerId());
		setSerialNumber(brokerPeripheral.getSerialNumber());
		setBeaconData(brokerPeripheral.getScanRecord());

		setRssi(brokerPeripheral.getRssi());

		// Read from TRAppLifecycleObserver once and stored as a fixed snapshot, so later state
		// changes do not update this record.
		final boolean isBackgrounded = TRAppLifecycleObserver.isInBackground();
		setBackground(isBackgrounded);

		final boolean isPhoneLocked = TRAppLifecycleObserver.isDeviceLocked();
		setPhoneLocked(isPhoneLocked);

		setBatteryCapacity(brokerPeripheral.getProtocolVersion());

		setEventCounter(brokerPeripheral.getVendorId());
		setEventData(brokerPeripheral.getRawPayload());

		// The door, deadbolt and RTC-reset fields each come from one flag test on the peripheral:
		// flags 1, 2, 4 and 128, in that order.
		setDoorUnlocked(brokerPeripheral.isFlag1Set());
		setDoorOpen(brokerPeripheral.isFlag2Set());
		setDeadbolt(brokerPeripheral.isFlag4Set());
		setRtcReset(brokerPeripheral.isFlag128Set());
	}

	/**
	 * Copies fourteen fields into a new TRBeacon, passing each getter through a NullSafeDefaults
	 * helper matched to its type. Battery capacity, the event counter and data, and the door,
	 * deadbolt and RTC flags are not carried over.
	 */
	TRBeacon toBeacon() {
		TRBeacon beacon = new TRBeacon();
		beacon.id = NullSafeDefaults.longOrZero(getRecordId());
		beacon.scanId = NullSafeDefaults.stringOrEmpty(getScanId());
		beacon.mac = NullSafeDefaults.stringOrEmpty(getMacAddress());
		beacon.rssi = NullSafeDefaults.intOrZero(getRssi());
		beacon.beaconData = NullSafeDefaults.bytesOrEmpty(getBeaconData());
		beacon.serialNumber = NullSafeDefaults.longOrZero(getSerialNumber());
		beacon.systemCode = NullSafeDefaults.longOrZero(getSystemCode());
		beacon.fullBeacon = NullSafeDefaults.booleanOrFalse(getFullBeacon());
		beacon.timestamp = NullSafeDefaults.longOrZero(getTimestamp());
		beacon.appBackgrounded = NullSafeDefaults.booleanOrFalse(getBackground());
		beacon.phoneLocked = NullSafeDefaults.booleanOrFalse(getPhoneLocked());
		beacon.frameworkVersion = NullSafeDefaults.stringOrEmpty(getFrameworkVersion());
		beacon.osVersion = NullSafeDefaults.stringOrEmpty(getOsVersion());
		beacon.platform = NullSafeDefaults.stringOrEmpty(getOsPlatform());
		return beacon;
	}

	Long getRecordId() {
		return recordId;
	}

	@Nullable
	Long getTimestamp() {
		return timestamp;
	}

	String getScanId() {
		return scanId;
	}

	String getMacAddress() {
		return macAddress;
	}

	Integer getRssi() {
		return rssi;
	}

	byte[] getBeaconData() {
		return beaconData;
	}

	Long getSerialNumber() {
		return serialNumber;
	}

	Long getSystemCode() {
		return systemCode;
	}

	Boolean getFullBeacon() {
		return fullBeacon;
	}

	Boolean getBackground() {
		return background;
	}

	Boolean getPhoneLocked() {
		return phoneLocked;
	}

	String getFrameworkVersion() {
		return frameworkVersion;
	}

	String getOsVersion() {
		return osVersion;
	}

	String getOsPlatform() {
		return osPlatform;
	}

    public Integer getBatteryCapacity() {
		return batteryCapacity;
	}

    public Boolean getDoorUnlocked() {
		return doorUnlocked;
	}

	public Boolean getDoorOpen() {
		return doorOpen;
	}

	public Boolean getDeadbolt() {
		return deadbolt;
	}

	public Integer getEventCounter() {
		return eventCounter;
	}

	public byte[] getEventData() {
		return eventData;
	}

	public Boolean getRtcReset() {
		return rtcReset;
	}

	/**
	 * The SQLite table this record maps to; getColumnNames and getColumnTypes describe its
	 * columns.
	 */
	@Override
	public final String getTableName() {
		return "tr_beacon";
	}

	/**
	 * Returns null, while the id column's PRIMARY KEY AUTOINCREMENT clause sits in its type string
	 * in getColumnTypes.
	 */
	@Override
	@Nullable
	public final String getPrimaryKeyColumn() {
		return null;
	}

	/**
	 * Index i here pairs with index i in getColumnTypes, so both arrays must stay 21 long and in
	 * the same order. Adding a column also means updating loadFromCursor and toContentValues,
	 * which address columns by these same names.
	 */
	@Override
	public final String[] getColumnNames() {
		final String[] names = new String[21];
		names[0] = "id";
		names[1] = "scan_id";
		names[2] = "mac";
		names[3] = "rssi";
		names[4] = "beacon_data";
		names[5] = "serial_number";
		names[6] = "system_code";
		names[7] = "is_full_beacon";
		names[8] = "timestamp";
		names[9] = "is_background";
		names[10] = "is_phone_locked";
		names[11] = "framework_version";
		names[12] = "os_version";
		names[13] = "os_platform";
		names[14] = "battery_capacity";
		names[15] = "event_counter";
		names[16] = "event_data";
		names[17] = "door_unlocked";
		names[18] = "door_open";
		names[19] = "deadbolt";
		names[20] = "rtc_reset";
		return names;
	}

	@NonNull
	@Override
	public final JSONObject toJsonObject() {
		// Null getters are passed straight to JsonFieldReader.put. The timestamp is written as formatted
		// text under LastUpdate, not as milliseconds.
		JSONObject json = new JSONObject();
		// The JSON keys are separate from the column names, and neither the record id nor the raw
		// beacon data is included.
		JsonFieldReader.put(json, "SerialNumber", getSerialNumber());
		JsonFieldReader.put(json, "RSSI", getRssi());
		JsonFieldReader.put(json, "MACAddress", getMacAddress());
		JsonFieldReader.put(json, "LastUpdate", DateTimeUtils.formatDefault(getTimestamp()));

		// The system code is sent as hex text from StringTools.toHex rather than as a number, and
		// the event data below is likewise hex text.
		final String systemCodeHex = StringTools.toHex(getSystemCode());
		JsonFieldReader.put(json, "SystemCode", systemCodeHex);
		JsonFieldReader.put(json, "BatteryCapacity", getBatteryCapacity());

		JsonFieldReader.put(json, "EventCounter", getEventCounter());

        final String eventDataHex = StringTools.byteToHex(getEventData());
        JsonFieldReader.put(json, "EventData", eventDataHex);
		JsonFieldReader.put(json, "DoorUnlocked", getDoorUnlocked());
		JsonFieldReader.put(json, "DoorOpen", getDoorOpen());

		JsonFieldReader.put(json, "Deadbolt", getDeadbolt());
		JsonFieldReader.put(json, "RTCResetRequired", getRtcReset());
		JsonFieldReader.put(json, "ScanID", getScanId());
		JsonFieldReader.put(json, "IsFullBeacon", getFullBeacon());
		JsonFieldReader.put(json, "IsAppBackgrounded", getBackground());
		JsonFieldReader.put(json, "IsPhoneLocked", getPhoneLocked());
		JsonFieldReader.put(json, "FrameworkVersion", getFrameworkVersion());
		JsonFieldReader.put(json, "OSVersion", getOsVersion());
		JsonFieldReader.put(json, "Platform", getOsPlatform());

		return json;
	}

	/**
	 * Gives the type for the column at the same index in getColumnNames. Flags use integer columns
	 * because SQLite has no boolean type, and the two byte arrays go into BLOB columns.
	 */
	@Override
	public final String[] getColumnTypes() {
		final String[] columnTypes = new String[21];
		columnTypes[0] = "INTEGER PRIMARY KEY AUTOINCREMENT";
		columnTypes[1] = "TEXT";
		columnTypes[2] = "TEXT";
		columnTypes[3] = "INTEGER(4)";
		columnTypes[4] = "BLOB";
		columnTypes[5] = "INTEGER(8)";
		columnTypes[6] = "INTEGER(8)";
		columnTypes[7] = "INTEGER(4)";
		columnTypes[8] = "INTEGER(8)";
		columnTypes[9] = "INTEGER(4)";
		columnTypes[10] = "INTEGER(4)";
		columnTypes[11] = "TEXT";
		columnTypes[12] = "TEXT";
		columnTypes[13] = "TEXT";
		columnTypes[14] = "INTEGER(4)";
		columnTypes[15] = "INTEGER(4)";
		columnTypes[16] = "BLOB";
		columnTypes[17] = "INTEGER(4)";
		columnTypes[18] = "INTEGER(4)";
		columnTypes[19] = "INTEGER(4)";
		columnTypes[20] = "INTEGER(4)";
		return columnTypes;
	}

	/**
	 * Reads every column by name, so the cursor must include all 21 columns; getColumnIndex
	 * returns -1 for a missing one. A boolean becomes true only when the stored integer is exactly
	 * 1, so 0 or any other number gives false. Numeric fields are boxed from primitives and are
	 * never null after a load, while text and blob fields can still be null.
	 */
	@Override
	public final void loadFromCursor(Cursor cursor) {
		setRecordId(Long.valueOf(cursor.getLong(cursor.getColumnIndex("id"))));
		setScanId(cursor.getString(cursor.getColumnIndex("scan_id")));
		setMacAddress(cursor.getString(cursor.getColumnIndex("mac")));
		setRssi(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("rssi"))));
		setBeaconData(cursor.getBlob(cursor.getColumnIndex("beacon_data")));
		setSerialNumber(Long.valueOf(cursor.getLong(cursor.getColumnIndex("serial_number"))));
		setSystemCode(Long.valueOf(cursor.getLong(cursor.getColumnIndex("system_code"))));
		setFullBeacon(Boolean.valueOf(cursor.getInt(cursor.getColumnIndex("is_full_beacon")) == 1));
		setTimestamp(Long.valueOf(cursor.getLong(cursor.getColumnIndex("timestamp"))));
		setBackground(Boolean.valueOf(cursor.getInt(cursor.getColumnIndex("is_background")) == 1));
		setPhoneLocked(Boolean.valueOf(cursor.getInt(cursor.getColumnIndex("is_phone_locked")) == 1));
		setFrameworkVersion(cursor.getString(cursor.getColumnIndex("framework_version")));
		setOsVersion(cursor.getString(cursor.getColumnIndex("os_version")));
		setOsPlatform(cursor.getString(cursor.getColumnIndex("os_platform")));
		setBatteryCapacity(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("battery_capacity"))));
		setEventCounter(Integer.valueOf(cursor.getInt(cursor.getColumnIndex("event_counter"))));
		setEventData(cursor.getBlob(cursor.getColumnIndex("event_data")));
		setDoorUnlocked(Boolean.valueOf(cursor.getInt(cursor.getColumnIndex("door_unlocked")) == 1));
		setDoorOpen(Boolean.valueOf(cursor.getInt(cursor.getColumnIndex("door_open")) == 1));
		setDeadbolt(Boolean.valueOf(cursor.getInt(cursor.getColumnIndex("deadbolt")) == 1));
		setRtcReset(Boolean.valueOf(cursor.getInt(cursor.getColumnIndex("rtc_reset")) == 1));
	}

	/**
	 * Builds the row for an insert or update. The id column is left out, so on insert SQLite
	 * assigns the next AUTOINCREMENT value.
	 */
	@Override
	public final ContentValues toContentValues() {
		final ContentValues contentValues = new ContentValues();
		ContentValuesUtils.put(contentValues, "mac", getMacAddress());
		ContentValuesUtils.put(contentValues, "scan_id", getScanId());
		ContentValuesUtils.put(contentValues, "rssi", getRssi());
		ContentValuesUtils.put(contentValues, "beacon_data", getBeaconData());
		ContentValuesUtils.put(contentValues, "serial_number", getSerialNumber());
		ContentValuesUtils.put(contentValues, "system_code", getSystemCode());
		// Null and false both store 0 and true stores 1, matching the == 1 test in loadFromCursor.
		// The four door-related flags below are passed as Boolean objects to
		// ContentValuesUtils.put instead.
		ContentValuesUtils.put(contentValues, "is_full_beacon", Integer.valueOf(getFullBeacon() != null && getFullBeacon().booleanValue() ? 1 : 0));
		ContentValuesUtils.put(contentValues, "timestamp", getTimestamp());
		ContentValuesUtils.put(contentValues, "is_background", Integer.valueOf(getBackground() != null && getBackground().booleanValue() ? 1 : 0));
		ContentValuesUtils.put(contentValues, "is_phone_locked", Integer.valueOf(getPhoneLocked() != null && getPhoneLocked().booleanValue() ? 1 : 0));
		ContentValuesUtils.put(contentValues, "framework_version", getFrameworkVersion());
		ContentValuesUtils.put(contentValues, "os_version", getOsVersion());
		ContentValuesUtils.put(contentValues, "os_platform", getOsPlatform());
		ContentValuesUtils.put(contentValues, "battery_capacity", getBatteryCapacity());
		ContentValuesUtils.put(contentValues, "event_counter", getEventCounter());
		ContentValuesUtils.put(contentValues, "event_data", getEventData());
		ContentValuesUtils.put(contentValues, "door_unlocked", getDoorUnlocked());
		ContentValuesUtils.put(contentValues, "door_open", getDoorOpen());
		ContentValuesUtils.put(contentValues, "deadbolt", getDeadbolt());
		ContentValuesUtils.put(contentValues, "rtc_reset", getRtcReset());
		return contentValues;
	}

	/**
	 * Selects the single row whose id equals the value from whereArgs.
	 */
	@Override
	public final String getWhereClause() {
		return String.format("%s = ?", "id");
	}

	/**
	 * String.valueOf on a null Long gives the text null, which matches no integer id, so this
	 * targets a row only after loadFromCursor has set recordId.
	 */
	@Override
	public final String[] whereArgs() {
		return new String[]{String.valueOf(getRecordId())};
	}

	void setRecordId(Long recordId) {
		this.recordId = recordId;
	}

	void setScanId(String scanId) {
		this.scanId = scanId;
	}

	void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	void setRssi(Integer rssi) {
		this.rssi = rssi;
	}

	void setBeaconData(byte[] beaconData) {
		this.beaconData = beaconData;
	}

	void setSerialNumber(Long serialNumber) {
		this.serialNumber = serialNumber;
	}

	void setSystemCode(Long systemCode) {
		this.systemCode = systemCode;
	}

	void setFullBeacon(Boolean fullBeacon) {
		this.fullBeacon = fullBeacon;
	}

	void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	void setBackground(Boolean background) {
		this.background = background;
	}

	void setPhoneLocked(Boolean phoneLocked) {
		this.phoneLocked = phoneLocked;
	}

	void setFrameworkVersion(String frameworkVersion) {
		this.frameworkVersion = frameworkVersion;
	}

	void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	void setOsPlatform(String osPlatform) {
		this.osPlatform = osPlatform;
	}

	public void setBatteryCapacity(Integer batteryCapacity) {
		this.batteryCapacity = batteryCapacity;
	}

    public void setDoorUnlocked(Boolean doorUnlocked) {
		this.doorUnlocked = doorUnlocked;
	}

	public void setEventCounter(Integer eventCounter) {
		this.eventCounter = eventCounter;
	}

	public void setDoorOpen(Boolean doorOpen) {
		this.doorOpen = doorOpen;
	}

	public void setEventData(byte[] eventData) {
		this.eventData = eventData;
	}

	public void setDeadbolt(Boolean deadbolt) {
		this.deadbolt = deadbolt;
	}

	public void setRtcReset(Boolean rtcReset) {
		this.rtcReset = rtcReset;
	}
}
