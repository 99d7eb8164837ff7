package uu.toolbox.bluetooth;

/**
 * List of error codes for this framework
 */
public enum UUBluetoothErrorCode {

    /**
     * An operation timed out
     */
    Timeout(1),

    /**
     * Device not connected
     */
    NotConnected(2),

    /**
     * Low level failure when communicating with this device
     */
    OperationFailed(3),

    /**
     * Failed to connect to this peripheral
     */
    ConnectionFailed(4),

    /**
     * Disconnected
     */
    Disconnected(5),

    /**
     * A required condition was not met to make this call
     */
    PreconditionFailed(6);

    /**
     * Fixed codes 1 to 6, separate from declaration order. Reordering constants keeps them, and
     * new ones need unused values.
     */
    private int rawValue;

    UUBluetoothErrorCode(int rawValue) {
        this.rawValue = rawValue;
    }

    public int getRawValue() {
        return rawValue;
    }
}
