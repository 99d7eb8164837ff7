/*
 * Plugs EKDevicePeripheral into the toolbox scanner: each scan result becomes an
 * EKDevicePeripheral, which classifies its channel type as it is constructed, so the filter
 * receives an already typed peripheral.
 */
package com.brivono.fs.ekey.framework.device.btle;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import uu.toolbox.bluetooth.UUPeripheralFactory;

public class EKDevicePeripheralFactory implements UUPeripheralFactory<EKDevicePeripheral>
{
    @NonNull
    @Override
    public EKDevicePeripheral fromScanResult(@NonNull BluetoothDevice bluetoothDevice, int rssi, @NonNull byte[] scanRecord)
    {
        return new EKDevicePeripheral(bluetoothDevice, rssi, scanRecord);
    }
}
