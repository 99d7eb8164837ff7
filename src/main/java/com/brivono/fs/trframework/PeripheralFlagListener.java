package com.brivono.fs.trframework;

import androidx.annotation.NonNull;
import uu.toolbox.bluetooth.UUPeripheral;

/**
 * Listens for changes to a peripheral flag.
 */
@SuppressWarnings("WeakerAccess")
interface PeripheralFlagListener {

    /**
     * Called with the peripheral whose flag changed and the flag's new value.
     */
    void onPeripheralFlagChanged(@NonNull UUPeripheral peripheral, boolean tooClose);
}
