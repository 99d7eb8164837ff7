package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A high level device component abstraction that may be used to target API operations at other subsystems
 * contained within a device.
 */
@SuppressWarnings("unused")
public enum TRDeviceComponent {
    /**
     * The device hardware.
     */
    Hardware(0, "Hardware", "HW"),
    /**
     * The main controller.
     */
    Controller(1, "Main Controller", "CP"),
    /**
     * The SOC bluetooth firmware.
     */
    Bluetooth(2, "SOC Bluetooth", "ST"),
    /**
     * The SOC application firmware.
     */
    Application(3, "SOC Application", "AP");

    private int rawValue;
    private String friendlyName;
    private String shortName;

    /**
     * Raw values must stay unique, since fromRawValue returns the first match.
     */
    TRDeviceComponent(int rawValue, @NonNull String friendlyName, @NonNull String shortName) {
        this.rawValue = rawValue;
        this.friendlyName = friendlyName;
        this.shortName = shortName;
    }

    @NonNull
    public String getFriendlyName() {
        return friendlyName;
    }

    @Nullable
    static TRDeviceComponent fromRawValue(int rawValue) {
        // Linear search over the constants. An unknown raw value gives null instead of throwing.
        for (TRDeviceComponent value : values()) {
            if (value.rawValue == rawValue) {
                return value;
            }
        }
        return null;
    }

    public int getRawValue() {
        return rawValue;
    }

    @NonNull
    public String getShortName() {
        return shortName;
    }

    @Nullable
    static TRDeviceComponent fromFriendlyName(@Nullable String name) {
        for (TRDeviceComponent value : values()) {
            // Matches the full friendly name, such as "Main Controller", not the short name or the
            // constant name.
            if (java.util.Objects.equals(value.friendlyName, name)) {
                return value;
            }
        }
        return null;
    }
}
