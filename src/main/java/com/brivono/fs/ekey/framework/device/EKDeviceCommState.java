package com.brivono.fs.ekey.framework.device;

/**
 * This is used to track what state a communications channel is in.
 */

public enum EKDeviceCommState {
    /**
     * We are discovering parameters for our comms channel
     */
    DiscoverCommChannel,
    /**
     * We are actively connecting to our comms channel
     */
    ConnectingToCommChannel,
    /**
     * We are discovering the services/characteristics on the device
     */
    DiscoverDevice,
    /**
     * We are connecting to the device by setting up the characteristics and enabling notifications
     */
    ConnectingToDevice,
    /**
     * We are communicating to the device to perform our operation
     */
    CommunicatingToDevice,
    /**
     * The channel is not connected. It is declared last, so its ordinal comes after every active
     * state.
     */
    Disconnected
}
