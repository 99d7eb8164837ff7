/*
 * Records the version of one device component as a major and minor number plus a version string,
 * built from a raw payload, a FirmwareImage or JSON. toJson and readFrom share the keys "major",
 * "minor", "version" and "component", with the component stored by its raw value. Parceling writes
 * that JSON as one string, and the Parcel constructor reads it back. The static fromJson builds an
 * instance from a child object of a larger JSON document, as TRBrokerConfig does for its four
 * versions.
 */
package com.brivono.fs.trframework;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Locale;

import org.json.JSONObject;

/**
 * A wrapper that is used to track component versions that map to a
 * {@link TRDeviceComponent}.
 */
public class TRComponentVersion implements Parcelable
{
    public static final Creator<TRComponentVersion> CREATOR = new Creator<TRComponentVersion>()
    {
        @Override
        public TRComponentVersion createFromParcel(Parcel in)
        {
            return new TRComponentVersion(in);
        }

        @Override
        public TRComponentVersion[] newArray(int size)
        {
            return new TRComponentVersion[size];
        }
    };

    /**
     * Null after the no-argument constructor until readFrom sets it; getFriendlyName and
     * getShortName return "" in that case.
     */
    private TRDeviceComponent component;
    private String version = "";
    private int major;
    private int minor;

    @NonNull
    TRDeviceComponent getComponent()
    {
        return component;
    }

    @NonNull
    String getSummary()
    {
        // Example: major 2 and minor 5 give the component's short name followed by ": 2.5".
        return String.format(Locale.US, "%s: %s", getShortName(), getFormattedVersion());
    }

    @NonNull
    JSONObject toJson()
    {
        JSONObject root = new JSONObject();
        JsonFieldReader.put(root, "major", major);
        JsonFieldReader.put(root, "minor", minor);
        JsonFieldReader.put(root, "version", version);
        JsonFieldReader.put(root, "component", component.getRawValue());
        return root;
    }

    /**
     * Get the formatted version string format "{major}.{minor}".
     */
    @NonNull
    public String getFormattedVersion()
    {
        return String.format(Locale.US, "%d.%d", major, minor);
    }

    /**
     * Get a name designed to be shown to users when presenting a descriptive name.
     */
    @NonNull
    public String getFriendlyName()
    {
        return component != null ? component.getFriendlyName() : "";
    }

    /**
     * Get the major version number.
     */
    public int getMajor()
    {
        return major;
    }

    /**
     * Get the minor version number.
     */
    public int getMinor()
    {
        return minor;
    }

    /**
     * Get a short name designed to be shown to users when presenting a descriptive name.
     */
    @NonNull
    public String getShortName()
    {
        return component != null ? component.getShortName() : "";
    }

    /**
     * Get the version string.
     */
    @NonNull
    public String getVersion()
    {
        return version;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(toJson().toString());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Byte 0 is the major number and byte 1 the minor, both read unsigned (0 to 255). The
     * remaining bytes are read as digits into the version string, so the payload must hold at
     * least two bytes.
     */
    TRComponentVersion(@NonNull TRDeviceComponent component, byte[] payload)
    {
        this.component = component;
        this.major = ByteCodec.readUnsignedByte(payload, 0);
        this.minor = ByteCodec.readUnsignedByte(payload, 1);
        this.version = ByteCodec.readDigits(payload, 2, payload.length - 2);
    }

    boolean isNewerThan(@NonNull TRComponentVersion v)
    {
        // Compares major numbers first and minor numbers only when the majors match; the version
        // string is ignored. Example: 3.0 is newer than 2.9, 2.5 is newer than 2.3, and equal
        // versions give false.
        return major > v.major ? true : major == v.major ? minor > v.minor : false;
    }

    void readFrom(@NonNull JSONObject root)
    {
        major = JsonFieldReader.getInt(root, "major");
        minor = JsonFieldReader.getInt(root, "minor");
        version = JsonFieldReader.getString(root, "version");
        // Rebuilds the component from the int that toJson wrote using getRawValue.
        component = TRDeviceComponent.fromRawValue(JsonFieldReader.getInt(root, "component"));
    }

    TRComponentVersion(@NonNull FirmwareImage image)
    {
        this.component = image.getFirmwareComponent();
        this.major = image.getVersionMajor();
        this.minor = image.getVersionMinor();
        this.version = image.getVersion();
    }

    @Nullable
    static TRComponentVersion fromJson(@Nullable JSONObject root, @NonNull Object key)
    {
        // Returns null when root has no JSON object under the key; key.toString() gives the
        // constant's name when an enum such as ConfigKey is passed.
        JSONObject child = JsonFieldReader.getValue(JSONObject.class, root, key.toString());
        TRComponentVersion value = null;

        if (child != null)
        {
            value = new TRComponentVersion();
            value.readFrom(child);
        }

        return value;
    }

    TRComponentVersion()
    {
    }

    private TRComponentVersion(Parcel in)
    {
        // If parsing fails, version stays "" and both numbers stay 0.
        JSONObject root = JsonFieldReader.parse(in.readString());
        if (root != null)
            readFrom(root);
    }
}
