// Stand-in for the uu.toolbox library: decides per scanned peripheral whether the scanner reports it.
package uu.toolbox.bluetooth;

import androidx.annotation.NonNull;

public interface UUPeripheralFilter
{
    /**
     * Same meaning as UUBluetoothDeviceFilter.Result.
     */
    enum Result
    {
        IgnoreOnce,
        IgnoreForever,
        Discover
    }

    @NonNull
    Result shouldDiscoverPeripheral(@NonNull UUPeripheral peripheral);
}
