/*
 * Wraps a scanned BLE peripheral and, while it is being built, classifies it by the service UUIDs
 * it advertises. Either keybox service means a direct link, the fob service means a fob link, and
 * anything else is Unknown. The result is stored once and read later by EKDevicePeripheralFilter
 * to decide whether the peripheral is discovered.
 */
package com.brivono.fs.ekey.framework.device.btle;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.framework.device.EKDeviceCommChannelType;

import java.util.Locale;

import uu.toolbox.bluetooth.UUBluetooth;
import uu.toolbox.bluetooth.UUPeripheral;
import uu.toolbox.core.UUString;
import uu.toolbox.logging.UULog;

public class EKDevicePeripheral extends UUPeripheral
{
    /**
     * Set only by assignCommChannelType, so it stays null when the no-argument constructor is
     * used.
     */
    private EKDeviceCommChannelType commChannelType;

    EKDevicePeripheral()
    {
    }

    EKDevicePeripheral(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecord)
    {
        super(device, rssi, scanRecord);
        // Classification reads state that the base class sets up from the scan data, so it must
        // follow the super call.
        assignCommChannelType();
    }

    private void assignCommChannelType()
    {
        int deviceType = getBluetoothDevice().getType();
        UULog.debug(getClass(), "assignCommChannelType", UUString.safeToString(getAddress()) + " - " + UUString.safeToString(getName()) + ", Device Type: " + UUBluetooth.deviceTypeToString(deviceType) + " (" + deviceType + ")");
        // Keybox services are tested first, so a peripheral advertising both a keybox service and
        // the fob service is classed as Direct.
        if (hasKeyboxService() || hasKeyboxWworService())
            commChannelType = EKDeviceCommChannelType.Direct;
        else if (hasFobService())
            commChannelType = EKDeviceCommChannelType.Fob;
        else
            commChannelType = EKDeviceCommChannelType.Unknown;
    }

    private boolean hasFobService()
    {
        return hasServiceUuid(EKBtleConstants.FOB_SERVICE_UUID_STRING_HEX_REVERSE);
    }

    private boolean hasKeyboxService()
    {
        return hasServiceUuid(EKBtleConstants.KEYBOX_SERVICE_UUID_STRING_HEX_REVERSE);
    }

    private boolean hasKeyboxWworService()
    {
        return hasServiceUuid(EKBtleConstants.KEYBOX_SERVICE_WWOR_UUID_STRING_HEX_REVERSE);
    }

    public EKDeviceCommChannelType getCommChannelType()
    {
        return commChannelType;
    }

    /**
     * Formats as address, name, RSSI and channel type; any exception from formatting falls back to
     * the base description instead of propagating.
     */
    @Override
    public String toString()
    {
        try
        {
            return String.format(Locale.getDefault(), "%s, %s, %d, %s", getAddress(), getName(), getRssi(), commChannelType);
        }
        catch (Exception toStringException)
        {
            // Fall back to the base implementation if formatting fails.
            return super.toString();
        }
    }
}
