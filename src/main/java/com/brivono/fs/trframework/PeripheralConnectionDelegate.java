package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import uu.toolbox.bluetooth.UUPeripheral;

/**
 * Told when a peripheral's GATT connection comes up and when it goes down (with the error, if
 * the link was lost or could not be made).
 */
interface PeripheralConnectionDelegate {
    void onConnected(@NonNull UUPeripheral peripheral);

    void onDisconnected(@NonNull UUPeripheral peripheral, @Nullable ConnectionError error);
}
