package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The TRDeviceInstallRequest class is used to track the progress of a device install.
 */

public final class TRDeviceInstallRequest {

    /**
     * Current state of install
     */

    public enum State {

        NotStarted,
        ProgramBroker,
        TransferInventory,
        AssignRoomOnServer,
        AssignModuleToProperty,
        ConfirmAssignmentOnServer,
        OpenLock,
        FinalizeInstall

    }

    /**
     * The owner property holds the owner this module will be attached to.
     * The device property holds the module being installed.
     */

    final TROwner owner;
    final TRDevice device;
    final TRDeviceName deviceName;

    /**
     * Busy flag
     */

    private boolean busy;

    /**
     * busy is the only field guarded by this object's monitor.
     */
    synchronized void setBusy (boolean busy) {
        this.busy = busy;
    }

    synchronized boolean isBusy () {
        return busy;
    }

    /**
     * configAfterProgram represents the broker configuration of the module after programming
     * inventoryTransferred tells whether the inventory was transferred
     * openLockAttempted tells whether opening the lock was attempted
     * permissionsDownloaded represents the number of permissions downloaded
     */

    String replacementReason;
    boolean remoteProgrammed;
    TRBrokerConfig configAfterProgram;
    boolean inventoryTransferred;
    boolean openLockAttempted;
    int permissionsDownloaded;
    State state;
    String note;

    /**
     * Creates a new device install object with a device name
     */

    @NonNull
    public static TRDeviceInstallRequest requestWithDeviceName (
            @NonNull final TRDeviceName deviceName,
            @NonNull final TRDevice device) {
        // The owner comes from the device name, so owner and deviceName always refer to the same
        // owner here.
        return new TRDeviceInstallRequest(deviceName.getOwner(), device, deviceName);
    }

    /**
     * Creates a new device install object without a device name
     */

    @NonNull
    public static TRDeviceInstallRequest requestWithOwner (
            @NonNull TROwner owner,
            @NonNull final TRDevice device) {
        // With no device name, buildBrokerConfig falls back to its default values.
        return new TRDeviceInstallRequest(owner, device, null);
    }

    private TRDeviceInstallRequest (
            @NonNull TROwner owner,
            @NonNull TRDevice device,
            @Nullable final TRDeviceName deviceName) {
        this.owner = owner;
        this.device = device;
        this.deviceName = deviceName;
        // Every other progress field starts as false, 0 or null.
        this.state = State.NotStarted;
    }

    @NonNull
    TRBrokerConfig buildBrokerConfig () {

        // The defaults 1024 and 100 match the fallbacks in TRDeviceName.getBeaconPeriodMsValue and
        // getBeaconTxPowerValue. Keep them in step.
        TRBrokerConfig requestedConfig;
        if (deviceName != null) {
            requestedConfig = new TRBrokerConfig(deviceName);
        } else { // use defaults
            requestedConfig = new TRBrokerConfig();
            requestedConfig.setAdvertisingRatePerSecond(1024);
            requestedConfig.setTxPower(100);
        }
        return requestedConfig;
    }

    /**
     * Getters
     */

    public TRDevice getDevice () {
        return this.device;
    }
    public TRDeviceName getDeviceName () {
        return this.deviceName;
    }
    public TROwner getOwner () {
        return this.owner;
    }


    public int getPermissionsDownloaded () {
        return this.permissionsDownloaded;
    }

    /**
     * Returns the same value as getPermissionsDownloaded.
     */
    public int numberOfPermissionsDownloaded () {
        return this.permissionsDownloaded;
    }

    public String getReplacementReason() { return this.replacementReason;}

    public void setReplacementReason(String reason) {
        this.replacementReason = reason;
    }

    public State getState () {
        return this.state;
    }

    final public boolean didTransferInventory () {
        return this.inventoryTransferred;
    }

    public boolean didAttemptOpenLock () {
        return this.openLockAttempted;
    }

    public boolean didRemoteProgram () {
        return this.remoteProgrammed;
    }

    @Nullable final public TRBrokerConfig getConfigAfterProgram () {
        return this.configAfterProgram;
    }


}
