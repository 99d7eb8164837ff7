// Stand-in for the uu.toolbox library: makes the peripheral object for each scan result.
package uu.toolbox.bluetooth;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface UUPeripheralFactory<T extends UUPeripheral>
{
    /**
     * scanRecord is the raw advertisement; it may be null for a result that carried none.
     */
    @NonNull
    T fromScanResult(@NonNull BluetoothDevice device, int rssi, @Nullable byte[] scanRecord);
}
