package com.brivono.fs.trframework;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Creates peripherals from a bluetooth device, its rssi and scan record.
 * @param <T> the type of the peripheral being created.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
interface PeripheralFactory<T extends UUPeripheral> {

    // Must return a non-null peripheral. scanRecord may be null, so implementations cannot rely on
    // advertisement data.
    @NonNull
    T createPeripheral(@NonNull BluetoothDevice bluetoothDevice, int rssi, @Nullable byte[] scanRecord);

}
