/*
 * Decides discovery of classic Bluetooth devices by building a throwaway EKSppDevice, whose table
 * lookup sets the channel type; a device that matches no table entry comes out Unknown and is
 * ignored forever.
 */
package com.brivono.fs.ekey.framework.device.classic;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import com.brivono.fs.ekey.framework.device.EKDeviceCommChannelType;

import uu.toolbox.bluetooth.UUBluetoothDeviceFilter;

public class EKClassicDeviceFilter implements UUBluetoothDeviceFilter
{
    @NonNull
    @Override
    public Result shouldDiscoverDevice(@NonNull BluetoothDevice device)
    {
        if (new EKSppDevice(device).getCommChannelType() == EKDeviceCommChannelType.Unknown)
            return Result.IgnoreForever;

        return Result.Discover;
    }
}
