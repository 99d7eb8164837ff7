/*
 * Callback taking a peripheral that an event is reported for.
 */
package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import uu.toolbox.bluetooth.UUPeripheral;

@SuppressWarnings("WeakerAccess")
interface PeripheralListener {

    void onPeripheralEvent(@NonNull UUPeripheral peripheral);
}
