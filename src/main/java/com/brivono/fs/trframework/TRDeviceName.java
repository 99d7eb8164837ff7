/*
 * Holds one device name record assigned to a module: its identifiers, owner, beacon settings, GPS
 * position and iBeacon fields. It is built either from a DeviceNameSource plus an owner, or
 * rebuilt from a Parcel that carries the whole record as one JSON string written by toJson and
 * read back by fromJson. The iBeacon UUID travels as hex text in JSON and is held as raw bytes in
 * memory. Package-private *Value getters turn unset boxed fields into fixed defaults for callers
 * that need primitives.
 */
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
     * Each constant's name() is the JSON key, so renaming a constant changes the serialized form
     * and breaks reading strings written before the change.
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

    /**
     * Holds the array that getIBeaconUuidBytes returns when no usable UUID is stored.
     */
    static class DefaultUuid {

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

    /**
     * Mirrors fromJson key for key. The UUID bytes are turned into hex text, and the owner is
     * nested as its own object only when present.
     */
    @NonNull
    private JSONObject toJson () {
        JSONObject json = new JSONObject();
        JsonFieldReader.put(json, DeviceNameKey.accessCategoryId, accessCategoryId);
        JsonFieldReader.put(json, DeviceNameKey.ownerId, ownerId);
        JsonFieldReader.put(json, DeviceNameKey.beaconPeriodMs, beaconPeriodMs);
        JsonFieldReader.put(json, DeviceNameKey.beaconTxPower, beaconTxPower);
        JsonFieldReader.put(json, DeviceNameKey.description, description);
        JsonFieldReader.put(json, DeviceNameKey.deviceName, deviceName);
        JsonFieldReader.put(json, DeviceNameKey.deviceNameId, deviceNameId);
        JsonFieldReader.put(json, DeviceNameKey.gpsLatitude, gpsLatitude);
        JsonFieldReader.put(json, DeviceNameKey.gpsLongitude, gpsLongitude);
        JsonFieldReader.put(json, DeviceNameKey.iBeaconEnabled, iBeaconEnabled);
        JsonFieldReader.put(json, DeviceNameKey.eventDataEnabled, eventDataEnabled);
        JsonFieldReader.put(json, DeviceNameKey.iBeaconUuid, StringTools.byteToHex(iBeaconUuidBytes));
        JsonFieldReader.put(json, DeviceNameKey.iBeaconMajor, iBeaconMajor);
        JsonFieldReader.put(json, DeviceNameKey.iBeaconMinor, iBeaconMinor);
        JsonFieldReader.put(json, DeviceNameKey.iBeaconPower, iBeaconPower);
        JsonFieldReader.put(json, DeviceNameKey.assignedDeviceSerial, assignedDeviceSerial);
        if (owner != null) {
            JsonFieldReader.put(json, DeviceNameKey.owner, owner.toJson());
        }
        return json;
    }

    /**
     * Fills every field from the JSON. The owner object is rebuilt separately from the plain
     * ownerId value.
     */
    private void fromJson (@NonNull JSONObject json) {
        accessCategoryId = JsonFieldReader.safeGetLong(json, DeviceNameKey.accessCategoryId.name());
        ownerId = JsonFieldReader.safeGetLong(json, DeviceNameKey.ownerId.name());
        beaconPeriodMs = JsonFieldReader.safeGetInt(json, DeviceNameKey.beaconPeriodMs.name());
        beaconTxPower = JsonFieldReader.safeGetInt(json, DeviceNameKey.beaconTxPower.name());
        description = JsonFieldReader.safeGetString(json, DeviceNameKey.description.name());
        deviceName = JsonFieldReader.safeGetString(json, DeviceNameKey.deviceName.name());
        deviceNameId = JsonFieldReader.safeGetLong(json, DeviceNameKey.deviceNameId.name());
        // The (Double) cast selects the overload that takes a default, here null, so an absent
        // coordinate stays unset rather than becoming a number.
        gpsLatitude = JsonFieldReader.safeGetDouble(json, DeviceNameKey.gpsLatitude.name(), (Double)null);
        gpsLongitude = JsonFieldReader.safeGetDouble(json, DeviceNameKey.gpsLongitude.name(), (Double)null);
        iBeaconEnabled = JsonFieldReader.safeGetBoolean(json, DeviceNameKey.iBeaconEnabled.name());
        eventDataEnabled = JsonFieldReader.safeGetString(json, DeviceNameKey.eventDataEnabled.name());
        // Reverses the byteToHex step in toJson, turning the hex string back into bytes.
        iBeaconUuidBytes = StringTools.hexToByte(JsonFieldReader.safeGetString(json, DeviceNameKey.iBeaconUuid.name()));
        iBeaconMajor = JsonFieldReader.safeGetInt(json, DeviceNameKey.iBeaconMajor.name());
        iBeaconMinor = JsonFieldReader.safeGetInt(json, DeviceNameKey.iBeaconMinor.name());
        // The stored int is narrowed to a byte, so values outside -128..127 wrap; for example, 200
        // reads back as -56.
        iBeaconPower = (byte)JsonFieldReader.safeGetInt(json, DeviceNameKey.iBeaconPower.name());
        assignedDeviceSerial = JsonFieldReader.safeGetLong(json, DeviceNameKey.assignedDeviceSerial.name());
        // Cleared first so that, when the JSON has no owner object, the field ends up null instead
        // of keeping an earlier value.
        owner = null;
        JSONObject ownerJson = JsonFieldReader.safeGetJsonObject(json, DeviceNameKey.owner.name());
        if (ownerJson != null) {
            // A fresh TROwner is filled from the nested object in place.
            owner = new TROwner();
            owner.fillFromJson(ownerJson);
        }

    }

    /**
     * If the string does not parse to an object, fromJson is skipped and every field stays null.
     */
    private TRDeviceName (Parcel src) {
        String jsonStr = src.readString();
        JSONObject json = JsonFieldReader.parseJsonObject(jsonStr);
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

    /**
     * flags is ignored, and the record is always one string, read back by the single readString in
     * the parcel constructor.
     */
    @Override
    public void writeToParcel (Parcel dest, int flags) {
        String jsonStr = toJson().toString();
        dest.writeString(jsonStr);
    }


    /**
     * Boxed types let each field be null when the source or the JSON did not supply it. The *Value
     * getters below supply defaults for those cases.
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

    /**
     * Package-private, and needed because the DeviceNameSource constructor does not fill this
     * field.
     */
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
     * Converts the raw bytes to UUID text on each call rather than keeping a string form.
     */
    @Nullable public String getIBeaconUuid () { return StringTools.toUuidString(iBeaconUuidBytes); }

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
        // A null Long prints as "null" under %d. Any formatting exception falls back to the
        // default Object string.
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
        // Copies every field from the source except assignedDeviceSerial, which stays null until
        // setAssignedDeviceSerial is called. The owner object comes from the argument, while
        // ownerId comes from the source.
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
     * An unset flag counts as disabled.
     */
    boolean isIBeaconEnabled () {
        return (iBeaconEnabled != null) ? iBeaconEnabled : false;
    }

    /**
     * An unset period reads as 1024 ms, and getBeaconTxPowerValue below treats an unset power as
     * 100.
     */
    int getBeaconPeriodMsValue () {
        return (beaconPeriodMs != null) ? beaconPeriodMs : 1024;
    }

    int getBeaconTxPowerValue () {
        return (beaconTxPower != null) ? beaconTxPower : 100;
    }

    /**
     * Major, minor and power each read as 0 when unset.
     */
    int getIBeaconMajorValue () {
        return (iBeaconMajor != null) ? iBeaconMajor : 0;
    }

    int getIBeaconMinorValue () {
        return (iBeaconMinor != null) ? iBeaconMinor : 0;
    }

    byte getIBeaconPowerValue () {
        return (iBeaconPower != null) ? iBeaconPower : 0;
    }

    /**
     * Returns the stored array itself only when it holds exactly 16 bytes. A null array, or one of
     * any other length such as 4 bytes, gives the shared 16-entry DefaultUuid array instead, so
     * callers always receive 16 bytes.
     */
    @NonNull
    byte[] getIBeaconUuidBytes () {
        if ((iBeaconUuidBytes != null) && (iBeaconUuidBytes.length == 16)) {
            return iBeaconUuidBytes;
        } else {
            return DefaultUuid.zeroUuid;
        }
    }

}
