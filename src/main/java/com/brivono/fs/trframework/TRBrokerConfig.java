/*
 * Holds a broker's identity, firmware, battery, beacon and RMS settings, filled from three
 * sources: the TRDeviceName constructor sets the advertised settings, applySummary copies values
 * from a SessionData, and applyDevice adds location and RMS event data from a TRDevice. Three
 * flags (RMS events, RMS encryption, iBeacon) share the configBits int and are read and written
 * through ByteCodec with masks 1, 2 and 4. Parceling writes the serialized fields as one JSON
 * string keyed by ConfigKey, and the Parcel constructor parses it back through fromJson.
 * getRmsEventData combines the stored key, event counter, serial number and broker time to produce
 * the RMS event bytes.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Holds the configuration and state information of a broker.
 */
public class TRBrokerConfig implements Parcelable
{
    /**
     * Scale between the raw advertisingRate and the per-second rate: getAdvertisingRatePerSecond
     * multiplies by it and setAdvertisingRatePerSecond divides by it.
     */
    public static final int TR_BROKER_ADVERTISEMENT_CONSTANT = 32;

    /**
     * createFromParcel goes through the private constructor, which parses the JSON string written
     * by writeToParcel.
     */
    public static final Creator<TRBrokerConfig> CREATOR = new Creator<TRBrokerConfig>()
    {
        @Override
        public TRBrokerConfig createFromParcel(Parcel in)
        {
            return new TRBrokerConfig(in);
        }

        @Override
        public TRBrokerConfig[] newArray(int size)
        {
            return new TRBrokerConfig[size];
        }
    };

    TRComponentVersion mainControllerVersion;
    TRComponentVersion applicationVersion;
    TRComponentVersion bluetoothVersion;
    TRComponentVersion hardwareVersion;
    /**
     * Boxed so that a missing coordinate can stay null; fromJson reads both coordinates with a
     * null default.
     */
    Double gpsLatitude;
    Double gpsLongitude;
    /**
     * Has no ConfigKey entry, so it is neither written to nor read from the parcel JSON.
     */
    Long rtcTimestamp;
    long serialNumber;
    long systemCode;
    int familyCode;
    int productCode;
    int batteryLevel;
    float batteryVoltage;
    byte iBeaconTxPowerRef;
    int firmwareVersion;
    long upi;
    int advertisingRate;
    int iBeaconMajor;
    int txPower;
    int iBeaconMinor;
    /**
     * Packs the RMS event flag (mask 1), the RMS encryption flag (mask 2) and the iBeacon flag
     * (mask 4).
     */
    int configBits;
    /**
     * Used as epoch milliseconds when building the RMS IV; a value of 0 makes getRmsEventData
     * return null.
     */
    long brokerTime;
    long phoneTime;
    long testStampDate;
    byte[] connectResponse;
    byte[] bluetoothMacAddress;
    byte[] iBeaconProximityUuid;
    byte[] iBeaconMacAddress;
    /**
     * Must be present, along with lastEventCounter and rmsEncryptedEventData, before
     * getRmsEventData returns anything; it is serialized as hex.
     */
    byte[] derivedEventDataKey;
    byte[] rmsEncryptedEventData;
    /**
     * Boxed so that null can mean no counter is known; getRmsEventData returns null in that case.
     */
    Integer lastEventCounter;

    /**
     * Get the raw advertising rate value.
     */
    public int getAdvertisingRate()
    {
        return advertisingRate;
    }

    /**
     * Get the number of advertisements per second.
     */
    public int getAdvertisingRatePerSecond()
    {
        // Example: a raw value of 3 gives 3 * 32 = 96 advertisements per second.
        return advertisingRate * TR_BROKER_ADVERTISEMENT_CONSTANT;
    }

    /**
     * Get the version of the SoC application.
     */
    public TRComponentVersion getApplicationVersion()
    {
        return applicationVersion;
    }

    /**
     * Get the last known battery level.
     */
    public int getBatteryLevel()
    {
        return batteryLevel;
    }

    /**
     * Get the last known battery voltage.
     */
    public float getBatteryVoltage()
    {
        return batteryVoltage;
    }

    /**
     * Get the Bluetooth MAC address of the broker.
     */
    public byte[] getBluetoothMacAddress()
    {
        return bluetoothMacAddress;
    }

    /**
     * Get the firmware version of the Bluetooth SoC.
     */
    public TRComponentVersion getBluetoothVersion()
    {
        return bluetoothVersion;
    }

    /**
     * Get the known broker time (milliseconds).
     */
    public long getBrokerTime()
    {
        return brokerTime;
    }

    /**
     * Get the raw bytes received during connect.
     */
    public byte[] getConnectResponse()
    {
        return connectResponse;
    }

    /**
     * Get the device family code.
     */
    public int getFamilyCode()
    {
        return familyCode;
    }

    /**
     * Get the firmware version number.
     */
    public int getFirmwareVersion()
    {
        return firmwareVersion;
    }

    /**
     * Get the formatted firmware version summary.
     */
    @NonNull
    public String getFirmwareVersionSummary()
    {
        // Each version present adds its "short name: major.minor" summary, in the order main
        // controller, Bluetooth, application, hardware; null versions are skipped.
        ArrayList<String> versions = new ArrayList<>();
        if (mainControllerVersion != null)
            versions.add(mainControllerVersion.getSummary());
        if (bluetoothVersion != null)
            versions.add(bluetoothVersion.getSummary());
        if (applicationVersion != null)
            versions.add(applicationVersion.getSummary());
        if (hardwareVersion != null)
            versions.add(hardwareVersion.getSummary());

        return StringTools.join(versions, " ");
    }

    /**
     * Get the last known GPS latitude.
     */
    public double getGpsLatitude()
    {
        return gpsLatitude;
    }

    /**
     * Get the last known GPS longitude.
     */
    public double getGpsLongitude()
    {
        return gpsLongitude;
    }

    /**
     * Get the hardware version of the broker.
     */
    public TRComponentVersion getHardwareVersion()
    {
        return hardwareVersion;
    }

    /**
     * Get the MAC address of the iBeacon.
     */
    public byte[] getIBeaconMacAddress()
    {
        return iBeaconMacAddress;
    }

    /**
     * Get the major portion of the iBeacon id.
     */
    public int getIBeaconMajor()
    {
        return iBeaconMajor;
    }

    /**
     * Get the minor portion of the iBeacon id.
     */
    public int getIBeaconMinor()
    {
        return iBeaconMinor;
    }

    /**
     * Get the proximity UUID portion of the iBeacon id.
     */
    public byte[] getIBeaconProximityUuid()
    {
        return iBeaconProximityUuid;
    }

    /**
     * Get the TX power reference of the iBeacon.
     */
    public byte getIBeaconTxPowerRef()
    {
        return iBeaconTxPowerRef;
    }

    /**
     * Get the firmware version of the main controller chip.
     */
    public TRComponentVersion getMainControllerVersion()
    {
        return mainControllerVersion;
    }

    /**
     * Get the known phone time.
     */
    public long getPhoneTime()
    {
        return phoneTime;
    }

    /**
     * Get the device product code.
     */
    public int getProductCode()
    {
        return productCode;
    }

    /**
     * Get the RMS event data processed with the derived event data key, or null when it is not available.
     */
    @Nullable
    public byte[] getRmsEventData()
    {
        // All six conditions must hold: firmware version 5 or higher, the encryption mask set in
        // configBits, key, counter and event data all present, and a non-zero broker time.
        if (!isRmsSupported() ||
            !isRmsEncryptionEnabled() ||
            derivedEventDataKey == null ||
            lastEventCounter == null ||
            rmsEncryptedEventData == null ||
            brokerTime == 0)
        {
            return null;
        }

        // IV: event counter, serial number and packed broker date
        byte[] iv = new byte[16];
        // The 16-byte IV starts zeroed. The two-byte counter and the four-byte serial number fill
        // the first six bytes, two packed date bytes follow, and the remaining bytes stay zero.
        ByteCodec.zeroBytes(iv, 0, iv.length);
        // Each write returns the number of bytes it wrote, and that count advances offset to the
        // next free byte.
        int offset = 0;
        offset += ByteCodec.writeUInt16(1, iv, offset, lastEventCounter);
        offset += ByteCodec.writeUInt32(1, iv, offset, serialNumber);

        GregorianCalendar gc = new GregorianCalendar();
        // The date is taken in UTC so that the packed bytes do not depend on the phone's time
        // zone.
        gc.setTimeZone(TimeZone.getTimeZone("UTC"));
        gc.setTimeInMillis(brokerTime);
        int year = gc.get(Calendar.YEAR) - 2000; // years since 2000
        // Calendar.MONTH is zero-based, so adding 1 gives a value from 1 to 12, which fits the
        // four month bits split across the two date bytes.
        int month = gc.get(Calendar.MONTH) + 1;
        int date = gc.get(Calendar.DATE);

        // First date byte: the year offset shifted left one bit, with the month's top bit (value
        // 8) moved into bit 0. Example: year offset 23 and month 11 (binary 1011) give 46 | 1 =
        // 47.
        offset += ByteCodec.writeUInt8(iv, offset, ((year << 1) | (month & 0b1000) >> 3));
        // Second date byte: the month's low three bits go in bits 5 to 7 and the day in bits 0 to
        // 4. Continuing the example, month 11 gives 011 << 5 = 96, and day 15 gives 96 | 15 = 111.
        // The return value is ignored because this is the last write.
        ByteCodec.writeUInt8(iv, offset, ((month & 0b0111) << 5) | (date & 0b11111));

        TRLog.logInfo(getClass(), "getRmsEventData", "RMS IV: " + StringTools.byteToHex(iv));
        // The result comes from CryptoHelper.computeMac8 over the derived key, the IV built above
        // and the stored encrypted event data.
        return CryptoHelper.computeMac8(derivedEventDataKey, iv, rmsEncryptedEventData);
    }

    /**
     * Get the RTC timestamp value.
     */
    @Nullable
    public Long getRtcTimestamp()
    {
        return rtcTimestamp;
    }

    /**
     * Get the device serial number.
     */
    public long getSerialNumber()
    {
        return serialNumber;
    }

    /**
     * Get the device system code.
     */
    public long getSystemCode()
    {
        return systemCode;
    }

    /**
     * Get the date time the test stamp was applied.
     */
    public long getTestStampDate()
    {
        return testStampDate;
    }

    /**
     * Get the TX power of the device.
     */
    public int getTxPower()
    {
        return txPower;
    }

    /**
     * Get the UPI.
     */
    public long getUpi()
    {
        return upi;
    }

    /**
     * @return True if iBeacon is enabled.
     */
    public boolean isIBeaconEnabled()
    {
        // Reads mask 4 of configBits, which setIBeaconEnabled writes.
        return ByteCodec.hasBits(configBits, 4);
    }

    /**
     * Check if iBeacon is supported by this device.
     */
    public boolean isIBeaconIsSupported()
    {
        // Uses the same threshold as isRmsSupported: firmware version 5 or higher.
        return firmwareVersion >= 5;
    }

    /**
     * Check if RMS encryption is enabled.
     */
    public boolean isRmsEncryptionEnabled()
    {
        // Mask 2 of configBits; getRmsEventData requires it to be set.
        return ByteCodec.hasBits(configBits, 2);
    }

    /**
     * Check if RMS events are enabled.
     */
    public boolean isRmsEventEnabled()
    {
        // Mask 1 of configBits, which setRmsEventEnabled writes.
        return ByteCodec.hasBits(configBits, 1);
    }

    /**
     * @return True if RMS is supported by this firmware version.
     */
    public boolean isRmsSupported()
    {
        return firmwareVersion >= 5;
    }

    /**
     * Set the raw advertising rate value.
     */
    public void setAdvertisingRate(int advertisingRate)
    {
        this.advertisingRate = advertisingRate;
    }

    /**
     * Set the number of beacon advertisements per-second.
     */
    public void setAdvertisingRatePerSecond(int advertisingRatePerSecond)
    {
        // Integer division truncates before Math.floor sees the value, so any rate below 32 stores
        // 0. Example: 100 per second stores 100 / 32 = 3, which reads back as 96.
        advertisingRate = (int)Math.floor(advertisingRatePerSecond / TR_BROKER_ADVERTISEMENT_CONSTANT);
    }

    /**
     * Set if iBeacon advertisements are enabled.
     */
    public void setIBeaconEnabled(boolean enabled)
    {
        // setBits returns the updated int, which must be assigned back to configBits for the
        // change to take effect.
        configBits = ByteCodec.setBits(configBits, 4, enabled);
    }

    /**
     * Set the major portion of the iBeacon id.
     */
    public void setIBeaconMajor(int iBeaconMajor)
    {
        this.iBeaconMajor = iBeaconMajor;
    }

    /**
     * Set the minor portion of the iBeacon id.
     */
    public void setIBeaconMinor(int iBeaconMinor)
    {
        this.iBeaconMinor = iBeaconMinor;
    }

    /**
     * Set the proximity UUID portion of the iBeacon id.
     */
    public void setIBeaconProximityUuid(byte[] iBeaconProximityUuid)
    {
        this.iBeaconProximityUuid = iBeaconProximityUuid;
    }

    /**
     * Set the TX power reference for the iBeacon.
     */
    public void setIBeaconTxPowerRef(byte iBeaconTxPowerRef)
    {
        this.iBeaconTxPowerRef = iBeaconTxPowerRef;
    }

    /**
     * Set if RMS encryption is enabled.
     */
    public void setRmsEncryptionEnabled(boolean enabled)
    {
        configBits = ByteCodec.setBits(configBits, 2, enabled);
    }

    /**
     * Set if RMS events are enabled.
     */
    public void setRmsEventEnabled(boolean enabled)
    {
        configBits = ByteCodec.setBits(configBits, 1, enabled);
    }

    /**
     * Set the RTC timestamp counter.
     */
    public void setRtcTimestamp(@Nullable Long rtcTimestamp)
    {
        this.rtcTimestamp = rtcTimestamp;
    }

    /**
     * Set the known TX power of the device.
     */
    public void setTxPower(int txPower)
    {
        this.txPower = txPower;
    }

    /**
     * Get a detailed summary of the configuration.
     */
    @Override
    @NonNull
    public String toString()
    {
        // Any exception thrown while building the text makes the method return Object's default
        // string instead of propagating the exception.
        try
        {
            StringBuilder sb = new StringBuilder();
            sb.append("\nSerial Number: " + serialNumber);
            // Shown as eight uppercase hex digits, zero-padded.
            sb.append("\nSystem Code: " + String.format(Locale.US, "%08X", systemCode));
            sb.append("\nTX Power: " + txPower);
            // Prints the per-second rate first, followed by the raw stored value in parentheses.
            sb.append("\nBeacon Rate: " + getAdvertisingRatePerSecond() + " (" + advertisingRate + ")");
            sb.append("\nConfig Bits: " + StringTools.toBinary(configBits));
            sb.append("\nUPI: " + upi);
            sb.append("\nRMS Event Enabled: " + isRmsEventEnabled());
            sb.append("\nRMS Encryption Enabled: " + isRmsEncryptionEnabled());
            sb.append("\niBeacon Enabled: " + isIBeaconEnabled());
            sb.append("\niBeacon UUID: " + StringTools.byteToHex(iBeaconProximityUuid));
            sb.append("\niBeacon Power Ref: " + iBeaconTxPowerRef);
            sb.append("\niBeacon Major: " + iBeaconMajor);
            sb.append("\niBeacon Minor: " + iBeaconMinor);
            sb.append("\nHardware Version: " + (hardwareVersion != null ? hardwareVersion.getFormattedVersion() : "null"));
            sb.append("\nMain Controller Version: " + (mainControllerVersion != null ? mainControllerVersion.getFormattedVersion() : "null"));
            sb.append("\nSOC Bluetooth Version: " + (bluetoothVersion != null ? bluetoothVersion.getFormattedVersion() : "null"));
            sb.append("\nSOC Application Version: " + (applicationVersion != null ? applicationVersion.getFormattedVersion() : "null"));
            sb.append("\nTest Stamp: " + DateTimeUtils.formatMillisUtc(testStampDate));
            return sb.toString();
        }
        catch (Exception e)
        {
            return super.toString();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // All fields travel as a single JSON string, so the Parcel constructor must read back
        // exactly one string.
        dest.writeString(toJson().toString());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * fromJson reads each field by the constant's name(), and toJson writes it using the same
     * constant, so both sides must keep using the same constant for each field.
     */
    private enum ConfigKey
    {
        serialNumber,
        systemCode,
        familyCode,
        productCode,
        batteryLevel,
        batteryVoltage,
        firmwareVersion,
        upi,
        connectResponse,
        bluetoothMacAddress,
        txPower,
        advertisingRate,
        iBeaconProximityUuid,
        iBeaconTxPowerRef,
        iBeaconMajor,
        iBeaconMinor,
        iBeaconMacAddress,
        hardwareVersion,
        mainControllerVersion,
        bluetoothVersion,
        applicationVersion,
        brokerTime,
        phoneTime,
        configBits,
        derivedEventDataKey,
        testStampDate,
        gpsLatitude,
        gpsLongitude,
        lastEventCounter,
        /**
         * Key for the rmsEncryptedEventData field; the key name differs from the field name.
         */
        lastEncryptedEventData
    }

    /**
     * Every field keeps its Java default: zero numbers, null arrays and null boxed values.
     */
    TRBrokerConfig()
    {
    }

    TRBrokerConfig(@NonNull TRDeviceName deviceName)
    {
        // Passes the beacon period value through the per-second setter, so it is divided by 32
        // before it is stored.
        setAdvertisingRatePerSecond(deviceName.getBeaconPeriodMsValue());
        txPower = deviceName.getBeaconTxPowerValue();
        iBeaconMajor = deviceName.getIBeaconMajorValue();
        iBeaconMinor = deviceName.getIBeaconMinorValue();
        iBeaconTxPowerRef = deviceName.getIBeaconPowerValue();
        iBeaconProximityUuid = deviceName.getIBeaconUuidBytes();
        setIBeaconEnabled(deviceName.isIBeaconEnabled());

        // The event data mode is compared case-insensitively. "Encrypted" turns on both RMS flags,
        // "Enabled" turns on events only, and any other value, including null, turns both off.
        if ("Encrypted".equalsIgnoreCase(deviceName.getEventDataEnabled()))
        {
            setRmsEventEnabled(true);
            setRmsEncryptionEnabled(true);
        }
        else if ("Enabled".equalsIgnoreCase(deviceName.getEventDataEnabled()))
        {
            setRmsEventEnabled(true);
            setRmsEncryptionEnabled(false);
        }
        else
        {
            setRmsEventEnabled(false);
            setRmsEncryptionEnabled(false);
        }
    }

    /**
     * Maps SessionData values onto differently named config fields, for example sessionStart to
     * serialNumber, sessionEnd to systemCode and keyTime to phoneTime; this is the only place the
     * mapping is defined.
     */
    void applySummary(@NonNull SessionData summary)
    {
        serialNumber = summary.sessionStart;
        systemCode = summary.sessionEnd;
        familyCode = summary.version;
        productCode = summary.messageType;
        batteryLevel = summary.getStatusCode();
        batteryVoltage = summary.getVoltage();
        connectResponse = ByteArrayUtils.copy(summary.rawData);
        firmwareVersion = summary.flags;
        brokerTime = summary.brokerTime;
        phoneTime = summary.keyTime;
    }

    /**
     * A null device leaves the location, event counter and event data as they were.
     */
    void applyDevice(@Nullable TRDevice device)
    {
        if (device != null)
        {
            gpsLatitude = device.getLatitude();
            gpsLongitude = device.getLongitude();
            lastEventCounter = device.getRmsEventCounter();
            rmsEncryptedEventData = device.getRmsEncryptedEventData();
        }
    }

    /**
     * Byte arrays are stored as hex strings, and each component version is stored as a nested
     * object that is written only when it is not null.
     */
    @NonNull
    private JSONObject toJson()
    {
        JSONObject root = new JSONObject();
        JsonFieldReader.put(root, ConfigKey.serialNumber, serialNumber);
        JsonFieldReader.put(root, ConfigKey.systemCode, systemCode);
        JsonFieldReader.put(root, ConfigKey.familyCode, familyCode);
        JsonFieldReader.put(root, ConfigKey.productCode, productCode);
        JsonFieldReader.put(root, ConfigKey.batteryLevel, batteryLevel);
        JsonFieldReader.put(root, ConfigKey.batteryVoltage, batteryVoltage);
        JsonFieldReader.put(root, ConfigKey.firmwareVersion, firmwareVersion);
        JsonFieldReader.put(root, ConfigKey.upi, upi);
        JsonFieldReader.put(root, ConfigKey.connectResponse, StringTools.byteToHex(connectResponse));
        JsonFieldReader.put(root, ConfigKey.bluetoothMacAddress, StringTools.byteToHex(bluetoothMacAddress));
        JsonFieldReader.put(root, ConfigKey.txPower, txPower);
        JsonFieldReader.put(root, ConfigKey.advertisingRate, advertisingRate);
        JsonFieldReader.put(root, ConfigKey.iBeaconProximityUuid, StringTools.byteToHex(iBeaconProximityUuid));
        JsonFieldReader.put(root, ConfigKey.iBeaconTxPowerRef, iBeaconTxPowerRef);
        JsonFieldReader.put(root, ConfigKey.iBeaconMajor, iBeaconMajor);
        JsonFieldReader.put(root, ConfigKey.iBeaconMinor, iBeaconMinor);
        JsonFieldReader.put(root, ConfigKey.iBeaconMacAddress, StringTools.byteToHex(iBeaconMacAddress));
        JsonFieldReader.put(root, ConfigKey.lastEventCounter, lastEventCounter);
        JsonFieldReader.put(root, ConfigKey.lastEncryptedEventData, StringTools.byteToHex(rmsEncryptedEventData));

        if (hardwareVersion != null)
            JsonFieldReader.put(root, ConfigKey.hardwareVersion, hardwareVersion.toJson());
        if (mainControllerVersion != null)
            JsonFieldReader.put(root, ConfigKey.mainControllerVersion, mainControllerVersion.toJson());
        if (bluetoothVersion != null)
            JsonFieldReader.put(root, ConfigKey.bluetoothVersion, bluetoothVersion.toJson());
        if (applicationVersion != null)
            JsonFieldReader.put(root, ConfigKey.applicationVersion, applicationVersion.toJson());

        JsonFieldReader.put(root, ConfigKey.brokerTime, brokerTime);
        JsonFieldReader.put(root, ConfigKey.phoneTime, phoneTime);
        JsonFieldReader.put(root, ConfigKey.configBits, configBits);
        JsonFieldReader.put(root, ConfigKey.derivedEventDataKey, StringTools.byteToHex(derivedEventDataKey));
        JsonFieldReader.put(root, ConfigKey.testStampDate, testStampDate);
        JsonFieldReader.put(root, ConfigKey.gpsLatitude, gpsLatitude);
        JsonFieldReader.put(root, ConfigKey.gpsLongitude, gpsLongitude);
        return root;
    }

    /**
     * If the string does not parse, root is null and every field keeps its default.
     */
    private TRBrokerConfig(Parcel in)
    {
        JSONObject root = JsonFieldReader.parse(in.readString());
        if (root != null)
            fromJson(root);
    }

    /**
     * Reverses toJson, decoding the hex strings and nested objects; a version with no entry comes
     * back null from TRComponentVersion.fromJson.
     */
    private void fromJson(@NonNull JSONObject json)
    {
        serialNumber = JsonFieldReader.getLong(json, ConfigKey.serialNumber.name());
        systemCode = JsonFieldReader.getLong(json, ConfigKey.systemCode.name());
        familyCode = JsonFieldReader.getInt(json, ConfigKey.familyCode.name());
        productCode = JsonFieldReader.getInt(json, ConfigKey.productCode.name());
        batteryLevel = JsonFieldReader.getInt(json, ConfigKey.batteryLevel.name());
        batteryVoltage = JsonFieldReader.getFloat(json, ConfigKey.batteryVoltage.name());
        firmwareVersion = JsonFieldReader.getInt(json, ConfigKey.firmwareVersion.name());
        upi = JsonFieldReader.getLong(json, ConfigKey.upi.name());
        connectResponse = StringTools.hexToByte(JsonFieldReader.getString(json, ConfigKey.connectResponse.name()));
        bluetoothMacAddress = StringTools.hexToByte(JsonFieldReader.getString(json, ConfigKey.bluetoothMacAddress.name()));
        txPower = JsonFieldReader.getInt(json, ConfigKey.txPower.name());
        advertisingRate = JsonFieldReader.getInt(json, ConfigKey.advertisingRate.name());
        iBeaconProximityUuid = StringTools.hexToByte(JsonFieldReader.getString(json, ConfigKey.iBeaconProximityUuid.name()));
        // The value is stored in JSON as an int, so it is narrowed back to a byte here.
        iBeaconTxPowerRef = (byte)JsonFieldReader.getInt(json, ConfigKey.iBeaconTxPowerRef.name());
        iBeaconMajor = JsonFieldReader.getInt(json, ConfigKey.iBeaconMajor.name());
        iBeaconMinor = JsonFieldReader.getInt(json, ConfigKey.iBeaconMinor.name());
        iBeaconMacAddress = StringTools.hexToByte(JsonFieldReader.getString(json, ConfigKey.iBeaconMacAddress.name()));
        hardwareVersion = TRComponentVersion.fromJson(json, ConfigKey.hardwareVersion);
        mainControllerVersion = TRComponentVersion.fromJson(json, ConfigKey.mainControllerVersion);
        bluetoothVersion = TRComponentVersion.fromJson(json, ConfigKey.bluetoothVersion);
        applicationVersion = TRComponentVersion.fromJson(json, ConfigKey.applicationVersion);
        brokerTime = JsonFieldReader.getLong(json, ConfigKey.brokerTime.name());
        phoneTime = JsonFieldReader.getLong(json, ConfigKey.phoneTime.name());
        configBits = JsonFieldReader.getInt(json, ConfigKey.configBits.name());
        derivedEventDataKey = StringTools.hexToByte(JsonFieldReader.getString(json, ConfigKey.derivedEventDataKey.name()));
        testStampDate = JsonFieldReader.getLong(json, ConfigKey.testStampDate.name());
        // The null default keeps a missing coordinate as null rather than zero.
        gpsLatitude = JsonFieldReader.getDouble(json, ConfigKey.gpsLatitude.name(), null);
        gpsLongitude = JsonFieldReader.getDouble(json, ConfigKey.gpsLongitude.name(), null);
        lastEventCounter = JsonFieldReader.getInteger(json, ConfigKey.lastEventCounter.name());
        rmsEncryptedEventData = StringTools.hexToByte(JsonFieldReader.getString(json, ConfigKey.lastEncryptedEventData.name()));
    }
}
