package com.brivono.fs.ekey.framework.device;

/**
 * Describes the state of the device session
 */
public enum EKDeviceSessionState {
    /**
     * The device is not connected
     */
    Disconnected(0),
    /**
     * The comm channel is being connected
     */
    ConnectingCommChannel(1),
    /**
     * The comm channel is connected
     */
    CommChannelConnected(2),
    /**
     * The connection to the device is starting
     */
    StartingConnection(3),
    /**
     * Authentication is in progress
     */
    Authenticating(4),
    /**
     * Authentication is successful
     */
    Authenticated(5),
    /**
     * Closing the connection to the device
     */
    ClosingConnection(6),
    /**
     * Disconnecting the comm channel
     */
    Disconnecting(7),
    /**
     * Waiting for restart
     */
    WaitForRestart(8);

    /**
     * The explicit values currently equal the ordinals. fromInt matches on the value, though, so
     * reordering the constants keeps each number's meaning.
     */
    private int value;

    EKDeviceSessionState(int value) {
        this.value = value;
    }

    /**
     * Any value outside 0 to 8 gives null, so callers must handle an unknown state.
     */
    public static EKDeviceSessionState fromInt (int value) {
        EKDeviceSessionState[] states = EKDeviceSessionState.values();
        for (EKDeviceSessionState state : states) {
            if (state.value == value) {
                return state;
            }
        }
        return null;
    }

    public int integerValue() {
        return value;
    }
}
