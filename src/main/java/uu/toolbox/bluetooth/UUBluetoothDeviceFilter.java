package uu.toolbox.bluetooth;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

/**
 * Filter logic for discovering bluetooth devices.
 * Here is how you tell the framework dynamically if it should discover a device or not.
 */
public interface UUBluetoothDeviceFilter {
    /**
     * Returned per device to decide whether scanning keeps it, skips it this time, or skips it for
     * good.
     */
    enum Result {
        /**
         * Means we drop this device, but allow it to be scanned again if it pops up later.
         */
        IgnoreOnce,

        /**
         * Means we drop this device forever, and never discover its presence again.
         */
        IgnoreForever,

        /**
         * Means we'll discover the device
         */
        Discover
    }

    /**
     * Must not return null.
     */
    @NonNull
    Result shouldDiscoverDevice(@NonNull final BluetoothDevice device);
}
