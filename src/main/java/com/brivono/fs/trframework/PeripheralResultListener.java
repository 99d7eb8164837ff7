/*
 * Callback taking a peripheral and an error, which may be null.
 */
package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import uu.toolbox.bluetooth.UUPeripheral;

@SuppressWarnings("WeakerAccess")
interface PeripheralResultListener {

    void onPeripheralResult(@NonNull UUPeripheral peripheral, @Nullable ConnectionError error);
}
