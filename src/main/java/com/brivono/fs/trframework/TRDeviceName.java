package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import org.json.JSONObject;

/**
 * The TRDeviceName class describes a device name assigned to a module and its owner.
 */

public final class TRDeviceName implements Parcelable {


    /**
     * The constant names serve as the parcel's JSON keys. fromJson reads each value by name(), so
     * renaming a constant means a value stored under the old name is no longer read.
     */
    private enum DeviceNameKey {

        accessCategoryId,
        ownerId,
        beaconPeriodMs,
        beaconTxPower,
        description,
        deviceName,
        deviceNameId,
        gpsLatitude,
        gpsLongitude,
        iBeaconEnabled,
        eventDataEnabled,
        iBeaconUuid,
        iBeaconMajor,
        iBeaconMinor,
        iBeaconPower,
        assignedDeviceSerial,
        owner

    }

    static class DefaultUuid {

        /**
         * This is the shared fallback returned by getIBeaconUuidBytes. It is one static array, so
         * callers must not modify what that method returns.
         */
        static final byte[] zeroUuid ={ // all zeros
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
        };
    }

    /**
     * Parcelable serialization
     */

    @Override
    public int describeContents () {
        return 0;
    }

    @NonNull
    private JSONObject toJson () {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, DeviceNameKey.accessCategoryId, accessCategoryId);
        JsonUtils.put(json, DeviceNameKey.ownerId, ownerId);
        JsonUtils.put(json, DeviceNameKey.beaconPeriodMs, beaconPeriodMs);
        JsonUtils.put(json, DeviceNameKey.beaconTxPower, beaconTxPower);
        JsonUtils.put(json, DeviceNameKey.description, description);
        JsonUtils.put(json, DeviceNameKey.deviceName, deviceName);
        JsonUtils.put(json, DeviceNameKey.deviceNameId, deviceNameId);
        JsonUtils.put(json, DeviceNameKey.gpsLatitude, gpsLatitude);
        JsonUtils.put(json, DeviceNameKey.gpsLongitude, gpsLongitude);
        JsonUtils.put(json, DeviceNameKey.iBeaconEnabled, iBeaconEnabled);
        JsonUtils.put(json, DeviceNameKey.eventDataEnabled, eventDataEnabled);
        // The UUID bytes are stored as a string and turned back into bytes by
        // ArrayUtils3.stringToBytes in fromJson. The two calls must stay inverses of each other.
        JsonUtils.put(json, DeviceNameKey.iBeaconUuid, ArrayUtils3.bytesToString(iBeaconUuidBytes));
        JsonUtils.put(json, DeviceNameKey.iBeaconMajor, iBeaconMajor);
        JsonUtils.put(json, DeviceNameKey.iBeaconMinor, iBeaconMinor);
        JsonUtils.put(json, DeviceNameKey.iBeaconPower, iBeaconPower);
        JsonUtils.put(json, DeviceNameKey.assignedDeviceSerial, assignedDeviceSerial);
        if (owner != null) {
            JsonUtils.put(json, DeviceNameKey.owner, owner.toJson());
        }
        return json;
    }

    private void fromJson (@NonNull JSONObject json) {
        accessCategoryId = JsonUtils.safeGetLong(json, DeviceNameKey.accessCategoryId.name());
        ownerId = JsonUtils.safeGetLong(json, DeviceNameKey.ownerId.name());
        beaconPeriodMs = JsonUtils.safeGetInt(json, DeviceNameKey.beaconPeriodMs.name());
        beaconTxPower = JsonUtils.safeGetInt(json, DeviceNameKey.beaconTxPower.name());
        description = JsonUtils.safeGetString(json, DeviceNameKey.description.name());
        deviceName = JsonUtils.safeGetString(json, DeviceNameKey.deviceName.name());
        deviceNameId = JsonUtils.safeGetLong(json, DeviceNameKey.deviceNameId.name());
        // Null is passed as the fallback, so a missing coordinate stays null instead of becoming
        // 0.
        gpsLatitude = JsonUtils.safeGetDouble(json, DeviceNameKey.gpsLatitude.name(), (Double)null);
        gpsLongitude = JsonUtils.safeGetDouble(json, DeviceNameKey.gpsLongitude.name(), (Double)null);
        iBeaconEnabled = JsonUtils.safeGetBoolean(json, DeviceNameKey.iBeaconEnabled.name());
        // eventDataEnabled is held as a String, unlike iBeaconEnabled, so it is read with
        // safeGetString.
        eventDataEnabled = JsonUtils.safeGetString(json, DeviceNameKey.eventDataEnabled.name());
        iBeaconUuidBytes = ArrayUtils3.stringToBytes(JsonUtils.safeGetString(json, DeviceNameKey.iBeaconUuid.name()));
        iBeaconMajor = JsonUtils.safeGetInt(json, DeviceNameKey.iBeaconMajor.name());
        iBeaconMinor = JsonUtils.safeGetInt(json, DeviceNameKey.iBeaconMinor.name());
        // The cast keeps only the low 8 bits. For example, 200 becomes -56, so values outside -128
        // to 127 do not survive unchanged.
        iBeaconPower = (byte)JsonUtils.safeGetInt(json, DeviceNameKey.iBeaconPower.name());
        assignedDeviceSerial = JsonUtils.safeGetLong(json, DeviceNameKey.assignedDeviceSerial.name());
        // owner is cleared first, so JSON without an owner object always leaves owner null rather
        // than keeping an earlier value.
        owner = null;
        JSONObject ownerJson = JsonUtils.safeGetJsonObject(json, DeviceNameKey.owner.name());
        if (ownerJson != null) {
            owner = new TROwner();
            owner.fillFromJson(ownerJson);
        }

    }

    /**
     * If the string does not parse as a JSON object, every field stays null, including those whose
     * getters are marked NonNull.
     */
    private TRDeviceName (Parcel src) {
        String jsonStr = src.readString();
        JSONObject json = JsonUtils.parseJsonObject(jsonStr);
        if (json != null) {
            fromJson(json);
        }
    }

    public static final Creator<TRDeviceName> CREATOR = new Creator<TRDeviceName>() {

        @Override
        public TRDeviceName createFromParcel (Parcel src) {
            return new TRDeviceName(src);
        }
        @Override
        public TRDeviceName[] newArray (int size) {
            return new TRDeviceName[size];
        }
    };

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        String jsonStr = toJson().toString();
        dest.writeString(jsonStr);
    }


    /**
     * The fields are boxed so that null means "not set". The ...Value methods below supply the
     * fallbacks.
     */
    private Long deviceNameId;
    private Long ownerId;
    private Long accessCategoryId;
    private String description;
    private String deviceName;
    private Long assignedDeviceSerial;
    private Integer beaconPeriodMs;
    private Integer beaconTxPower;

    private Double gpsLatitude;
    private Double gpsLongitude;
    private Boolean iBeaconEnabled;
    private String eventDataEnabled;
    private byte[] iBeaconUuidBytes;
    private Integer iBeaconMajor;
    private Integer iBeaconMinor;
    private Byte iBeaconPower;
    private TROwner owner;

    /**
     * Getters
     */

    @Nullable public Long getAccessCategoryId () {
        return accessCategoryId;
    }

    @Nullable public Long getAssignedDeviceSerial () {
        return assignedDeviceSerial;
    }

    void setAssignedDeviceSerial (Long assignedDeviceSerial) { this.assignedDeviceSerial = assignedDeviceSerial; }

    @Nullable public Integer getBeaconPeriodMs () {
        return beaconPeriodMs;
    }

    @Nullable public Integer getBeaconTxPower () {
        return beaconTxPower;
    }

    @Nullable public String getDescription () {
        return description;
    }

    @NonNull public String getDeviceName () {
        return deviceName;
    }

    @NonNull public Long getDeviceNameId () {
        return deviceNameId;
    }

    @Nullable public String getEventDataEnabled () {return eventDataEnabled;}

    @Nullable public Double getGpsLatitude () {
        return gpsLatitude;
    }

    @Nullable public Double getGpsLongitude () {
        return gpsLongitude;
    }

    @Nullable public Integer getIBeaconMajor () {
        return iBeaconMajor;
    }

    @Nullable public Integer getIBeaconMinor () {
        return iBeaconMinor;
    }

    @Nullable public Byte getIBeaconPower () {
        return iBeaconPower;
    }

    /**
     * This uses the stored bytes directly, without the 16-byte length check done in
     * getIBeaconUuidBytes.
     */
    @Nullable public String getIBeaconUuid () { return ArrayUtils2.toUuidString(iBeaconUuidBytes); }

    @NonNull public TROwner getOwner () {
        return owner;
    }

    @NonNull public Long getOwnerId () {
        return ownerId;
    }

    @Nullable public Boolean getiBeaconEnabled () {
        return iBeaconEnabled;
    }

    /**
     * Setters
     */

    public void setOwner(TROwner owner) {this.owner = owner;}

    /**
     * Overrides
     */

    @Override
    public String toString () {
        // Locale.US fixes the number formatting. A null id prints as "null".
        try {
            return String.format(Locale.US, "deviceName: %s, deviceNameId: %d, ownerId: %d",
                deviceName, deviceNameId, ownerId);
        } catch (Exception e) {
            return super.toString();
        }

    }

    /**
     * Internal Methods
     */

    TRDeviceName (@NonNull DeviceNameSource deviceNameSource, @NonNull TROwner owner) {
        // assignedDeviceSerial is not copied from the source. It stays null until
        // setAssignedDeviceSerial is called.
        this.owner = owner;
        accessCategoryId = deviceNameSource.getAccessCategoryId();
        ownerId = deviceNameSource.getOwnerId();
        beaconPeriodMs = deviceNameSource.getBeaconPeriodMs();
        beaconTxPower = deviceNameSource.getBeaconTxPower();
        description = deviceNameSource.getDescription();
        deviceName = deviceNameSource.getDeviceName();
        deviceNameId = deviceNameSource.getDeviceNameId();
        gpsLatitude = deviceNameSource.getGpsLatitude();
        gpsLongitude = deviceNameSource.getGpsLongitude();
        eventDataEnabled = deviceNameSource.getEventDataEnabled();
        iBeaconEnabled = deviceNameSource.getiBeaconEnabled();
        iBeaconUuidBytes = deviceNameSource.getIBeaconUuidBytes();
        iBeaconMajor = deviceNameSource.getIBeaconMajor();
        iBeaconMinor = deviceNameSource.getIBeaconMinor();
        iBeaconPower = deviceNameSource.getIBeaconPower();
    }

    /**
     * A missing flag counts as disabled.
     */
    boolean isIBeaconEnabled () {
        return (iBeaconEnabled != null) ? iBeaconEnabled : false;
    }

    /**
     * The fallbacks 1024 here and 100 below match the defaults in
     * TRDeviceInstallRequest.buildBrokerConfig. Keep them in step.
     */
    int getBeaconPeriodMsValue () {
        return (beaconPeriodMs != null) ? beaconPeriodMs : 1024;
    }

    int getBeaconTxPowerValue () {
        return (beaconTxPower != null) ? beaconTxPower : 100;
    }

    int getIBeaconMajorValue () {
        return (iBeaconMajor != null) ? iBeaconMajor : 0;
    }

    int getIBeaconMinorValue () {
        return (iBeaconMinor != null) ? iBeaconMinor : 0;
    }

    byte getIBeaconPowerValue () {
        return (iBeaconPower != null) ? iBeaconPower : 0;
    }

    @NonNull
    byte[] getIBeaconUuidBytes () {
        // A null array, or one of any length other than 16 (for example 8 bytes), yields the
        // shared zeroUuid array.
        if ((iBeaconUuidBytes != null) && (iBeaconUuidBytes.length == 16)) {
            return iBeaconUuidBytes;
        } else {
            return DefaultUuid.zeroUuid;
        }
    }

}
