/*
 * Classifies a classic Bluetooth device against a fixed table of known device types, matching
 * transport type, class of device and address prefix, and exposes the matched type's channel type
 * and pairing needs. The lookup runs once, in the constructor. With no match the type is null and
 * the getters fall back to Unknown and false. That makes EKClassicDeviceFilter ignore the device
 * and EKSppCommChannel skip pairing and unpairing.
 */
package com.brivono.fs.ekey.framework.device.classic;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.framework.device.EKDeviceCommChannelType;

import uu.toolbox.bluetooth.UUBluetooth;
import uu.toolbox.core.UUString;
import uu.toolbox.logging.UULog;

public class EKSppDevice
{
    @NonNull private final BluetoothDevice device;
    /**
     * Null when no table entry matches.
     */
    private final SppDeviceType deviceType;

    public EKSppDevice(@NonNull BluetoothDevice device)
    {
        this.device = device;
        deviceType = SppDeviceType.fromBluetoothDevice(device);
    }

    public BluetoothDevice getBluetoothDevice()
    {
        return device;
    }

    public EKDeviceCommChannelType getCommChannelType()
    {
        if (deviceType != null)
            return deviceType.commChannelType;
        else
            return EKDeviceCommChannelType.Unknown;
    }

    public SppDeviceType getDeviceType()
    {
        return deviceType;
    }

    public boolean requiresPairing()
    {
        if (deviceType != null)
            return deviceType.pairingRequired;
        else
            return false;
    }

    public boolean requiresUnpairing()
    {
        if (deviceType != null)
            return deviceType.unpairingRequired;
        else
            return false;
    }

    /**
     * Table of known devices; fromBluetoothDevice returns the first entry, in declaration order,
     * that matches on every field.
     */
    public enum SppDeviceType
    {
        SupraFob2("00:17:55", "1FFC", 0x1F00, 0x1FFC, 1, EKDeviceCommChannelType.Fob, true, false),
        SupraFob3("00:17:55", "240404", 0x400, 0x404, 1, EKDeviceCommChannelType.Fob, true, false),
        /**
         * iBoxBT and iBoxBTLE differ only in the device type, so device.getType() alone decides
         * between them.
         */
        iBoxBT("00:17:55", "1F00", 0x1F00, 0x1F00, 1, EKDeviceCommChannelType.Direct, true, true),
        iBoxBTLE("00:17:55", "1F00", 0x1F00, 0x1F00, 3, EKDeviceCommChannelType.Direct, true, true);

        private String addressPrefix;
        private String classString;
        private int majorDeviceClass;
        private int deviceClass;
        private int btDeviceType;
        private boolean pairingRequired;
        private boolean unpairingRequired;
        private EKDeviceCommChannelType commChannelType;

        SppDeviceType(@NonNull final String addressPrefix, @NonNull final String classString, int majorDeviceClass, int deviceClass, int btDeviceType, EKDeviceCommChannelType commChannelType, boolean pairingRequired, boolean unpairingRequired)
        {
            this.classString = classString;
            this.majorDeviceClass = majorDeviceClass;
            this.deviceClass = deviceClass;
            this.addressPrefix = addressPrefix;
            this.btDeviceType = btDeviceType;
            this.commChannelType = commChannelType;
            this.pairingRequired = pairingRequired;
            this.unpairingRequired = unpairingRequired;
        }

        static SppDeviceType fromBluetoothDevice(@NonNull BluetoothDevice device)
        {
            int deviceType = device.getType();
            UULog.debug(EKSppDevice.class, "fromBluetoothDevice", UUString.safeToString(device.getAddress()) + " - " + UUString.safeToString(device.getName()) + ", Device Type: " + UUBluetooth.deviceTypeToString(deviceType) + " (" + deviceType + ")");

            for (SppDeviceType type : SppDeviceType.values())
            {
                String deviceAddress = device.getAddress();
                // The null checks sit inside the loop, so a missing address or class returns null
                // on the first pass before any entry is tried.
                if (deviceAddress == null)
                    return null;

                BluetoothClass btClass = device.getBluetoothClass();
                if (btClass == null)
                    return null;

                // All five tests must hold. For example, type 3 with class string "1f00", major
                // class 0x1F00, device class 0x1F00 and a matching prefix fails SupraFob2 (class
                // 0x1FFC), SupraFob3 and iBoxBT (type 1), then matches iBoxBTLE.
                if (device.getType() == type.btDeviceType && btClass.toString().equalsIgnoreCase(type.classString) && btClass.getMajorDeviceClass() == type.majorDeviceClass && btClass.getDeviceClass() == type.deviceClass && deviceAddress.startsWith(type.addressPrefix))
                    return type;
            }

            return null;
        }
    }
}
