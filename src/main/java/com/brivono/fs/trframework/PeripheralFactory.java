package com.brivono.fs.trframework;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import uu.toolbox.bluetooth.UUPeripheral;
import uu.toolbox.bluetooth.UUPeripheralFactory;

/**
 * Creates peripherals from a bluetooth device, its rssi and scan record.
 * @param <T> the type of the peripheral being created.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
interface PeripheralFactory<T extends UUPeripheral> extends UUPeripheralFactory<T> {

    // Must return a non-null peripheral. scanRecord may be null, so implementations cannot rely on
    // advertisement data.
    @NonNull
    T createPeripheral(@NonNull BluetoothDevice bluetoothDevice, int rssi, @Nullable byte[] scanRecord);

    // The scanner asks for a peripheral through UUPeripheralFactory; this hands it on.
    @NonNull
    @Override
    default T fromScanResult(@NonNull BluetoothDevice bluetoothDevice, int rssi, @Nullable byte[] scanRecord) {
        return createPeripheral(bluetoothDevice, rssi, scanRecord);
    }

}
