/*
 * Holds one beacon sighting as plain fields with read-only getters, and carries it between
 * components as a Parcelable. writeToParcel flattens the fields in one fixed sequence, and CREATOR
 * rebuilds an object through the private Parcel constructor, which reads them back in that same
 * sequence. The fields have package access and no setters, so outside a parcel an instance is
 * filled by writing its fields directly after the no-argument constructor, which leaves numbers at
 * 0, booleans false and references null.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

public class TRBeacon implements Parcelable {
    /**
     * Every field below is written by writeToParcel and read by the Parcel constructor, so a new
     * field must be added to both at the same position or every later value is read from the wrong
     * bytes.
     */
    long id;
    String scanId;
    String mac;
    int rssi;
    /**
     * May be null; writeByteArray and createByteArray carry a null array through the parcel as
     * null.
     */
    byte[] beaconData;
    long serialNumber;
    long systemCode;
    boolean fullBeacon;
    long timestamp;
    boolean appBackgrounded;
    boolean phoneLocked;
    String frameworkVersion;
    String osVersion;
    String platform;

    //------------------------------------------------------------------------------
    @SuppressWarnings({"WeakerAccess"})
    public static final Parcelable.Creator<TRBeacon> CREATOR = new Parcelable.Creator<TRBeacon>() {
        @Override
        public TRBeacon createFromParcel(Parcel source) {
            return new TRBeacon(source);
        }

        @Override
        public TRBeacon[] newArray(int size) {
            // Returns an array of nulls of the requested size, which the Parcel then fills entry
            // by entry when reading a typed array.
            return new TRBeacon[size];
        }
    };
    //------------------------------------------------------------------------------

    //--------------------------------
    TRBeacon() {};
    //--------------------------------

    //------------------------------------------------------------------------------
    @SuppressWarnings({"unused"})
    public byte[] getBeaconData() {
        // Returns the field's own array rather than a copy, so a caller that changes its bytes
        // changes this beacon.
        return beaconData;
    }

    //------------------------------------------------------------------------------
    @SuppressWarnings({"unused"})
    public String getFrameworkVersion() {
        return frameworkVersion;
    }

    //------------------------------------------------------------------------------
    @SuppressWarnings({"unused"})
    public long getId() {
        return id;
    }

    //------------------------------------------------------------------------------
    @SuppressWarnings({"unused"})
    public String getMac() {
        return mac;
    }

    //------------------------------------------------------------------------------
    @SuppressWarnings({"unused"})
    public String getOsVersion() {
        return osVersion;
    }

    //------------------------------------------------------------------------------
    @SuppressWarnings({"unused"})
    public String getPlatform() {
        return platform;
    }

    //------------------------------------------------------------------------------
        @SuppressWarnings({"unused"})
    public int getRssi() {
        return rssi;
    }

    //------------------------------------------------------------------------------
    @SuppressWarnings({"unused"})
    public String getScanId() {
        return scanId;
    }

    //------------------------------------------------------------------------------
    @SuppressWarnings({"unused"})
    public long getSerialNumber() {
        return serialNumber;
    }

    //------------------------------------------------------------------------------
    @SuppressWarnings({"unused"})
    public long getSystemCode() {
        return systemCode;
    }

    //------------------------------------------------------------------------------
    @SuppressWarnings({"unused"})
    public long getTimestamp() {
        return timestamp;
    }

    //------------------------------------------------------------------------------
    @SuppressWarnings({"unused"})
    public boolean isAppBackgrounded() {
        return appBackgrounded;
    }

    //------------------------------------------------------------------------------
    @SuppressWarnings({"unused"})
    public boolean isFullBeacon() {
        return fullBeacon;
    }

    //------------------------------------------------------------------------------
    @SuppressWarnings({"unused"})
    public boolean isPhoneLocked() {
        return phoneLocked;
    }

    //------------------------------------------------------------------------------
    @Override
    public int describeContents() {
        // Zero says none of the flattened fields is a file descriptor.
        return 0;
    }

    //------------------------------------------------------------------------------
    @SuppressWarnings({"SameParameterValue"})
    @Override
    public void writeToParcel(Parcel dest, int sourceFlags) {
        // The order here is the wire format: 8-byte id, scanId, mac, rssi, beaconData, then the
        // remaining longs, booleans and strings. The constructor below must mirror it exactly;
        // sourceFlags does not change what is written.
        dest.writeLong(id);
        dest.writeString(scanId);
        dest.writeString(mac);
        dest.writeInt(rssi);
        dest.writeByteArray(beaconData);
        dest.writeLong(serialNumber);
        dest.writeLong(systemCode);
        dest.writeBoolean(fullBeacon);
        dest.writeLong(timestamp);
        dest.writeBoolean(appBackgrounded);
        dest.writeBoolean(phoneLocked);
        dest.writeString(frameworkVersion);
        dest.writeString(osVersion);
        dest.writeString(platform);
    }

    //------------------------------------------------------------------------------
    private TRBeacon(Parcel parcel) {
        // Reads in exactly the order writeToParcel wrote. Swapping two reads, for example mac
        // before scanId, would silently exchange their values; swapping a readInt with a
        // readString would misalign everything after it.
        this.id = parcel.readLong();
        this.scanId = parcel.readString();
        this.mac = parcel.readString();
        this.rssi = parcel.readInt();
        // Allocates a new array from the length written ahead of the bytes, giving null when a
        // null array was written.
        this.beaconData = parcel.createByteArray();
        this.serialNumber = parcel.readLong();
        this.systemCode = parcel.readLong();
        this.fullBeacon = parcel.readBoolean();
        this.timestamp = parcel.readLong();
        this.appBackgrounded = parcel.readBoolean();
        this.phoneLocked = parcel.readBoolean();
        this.frameworkVersion = parcel.readString();
        this.osVersion = parcel.readString();
        this.platform = parcel.readString();
    }

}
