package com.brivono.fs.ekey.framework.device;

/**
 * Defines the encryption mode to use to connect to the device
 */
public enum EKDeviceConnectionMode {
    /**
     * Use Secure Connection mode (no encryption)
     */
    Secure(0),
    /**
     * Use Encrypted Connection mode (data is encrypted)
     */
    Encrypted(4);

    /**
     * This is the protocol value, not the ordinal: Secure is 0 and Encrypted is 4.
     */
    private int value;

    EKDeviceConnectionMode(int value) {
        this.value = value;
    }

    /**
     * Matches on the protocol value, so fromInt(4) gives Encrypted. Any value other than 0 or 4
     * gives null.
     */
    public static EKDeviceConnectionMode fromInt (int value) {
        EKDeviceConnectionMode[] modes = EKDeviceConnectionMode.values();
        for (EKDeviceConnectionMode mode : modes) {
            if (mode.value == value) {
                return mode;
            }
        }
        return null;
    }

    public int integerValue() {
        return value;
    }

    /**
     * Indicates whether the device connection mode indicates an encrypted channel.
     *
     * @return <em>true</em> if the connection mode indicates an encrypted channel or <em>false</em> otherwise.
     */
    public boolean isEncrypted() {
        // Compares the protocol values, so only Encrypted returns true.
        return (value == Encrypted.value);
    }
}
